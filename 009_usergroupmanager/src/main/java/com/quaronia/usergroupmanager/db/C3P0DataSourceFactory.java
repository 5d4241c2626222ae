package com.quaronia.usergroupmanager.db;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import org.apache.ibatis.datasource.unpooled.UnpooledDataSourceFactory;

/**
 * MyBatis data source factory providing a C3P0 pooled data source.
 */
public class C3P0DataSourceFactory extends UnpooledDataSourceFactory {
    /**
     * Replaces the parent's unpooled source so MyBatis configures and uses a C3P0 pool.
     */
    public C3P0DataSourceFactory() {
        this.dataSource = new ComboPooledDataSource();
    }
 }
