package com.raldanor.storage.mybatis

import com.mchange.v2.c3p0.ComboPooledDataSource

import org.apache.ibatis.datasource.unpooled.UnpooledDataSourceFactory

/**
 * MyBatis data source factory providing a C3P0 [ComboPooledDataSource], to be used in MyBatis XML
 */

class C3P0DataSourceFactory : UnpooledDataSourceFactory() {
    init {
        // Replaces the base factory's data source, so XML properties configure a C3P0 pool.
        dataSource = ComboPooledDataSource()
    }
}
