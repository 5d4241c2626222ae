/*
 * Manager for the custom database system. It passes its constructor arguments unchanged to
 * DBManager and overrides getMapperClass, made final here, to log a debug line and return
 * CustomMapper.
 */
package com.quaronia.usergroupmanager.db.custom;

import com.quaronia.usergroupmanager.db.DBDatasource;
import com.quaronia.usergroupmanager.db.DBManager;

import org.apache.ibatis.session.SqlSessionFactory;

public class CustomManager extends DBManager {
	
	public CustomManager(String namespace, SqlSessionFactory sessionFactory, DBDatasource dbDatasource) {
		super(namespace, sessionFactory, dbDatasource);
	}
	
	@Override
	protected final Class<CustomMapper> getMapperClass() {
		getLog().debug("Getting CustomMapper");
		return CustomMapper.class;
	}
}
