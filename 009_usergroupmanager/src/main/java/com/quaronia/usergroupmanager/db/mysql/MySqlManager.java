/*
 * Manager for MySQL. It passes its constructor arguments unchanged to DBManager and overrides
 * getMapperClass, made final here, to log a debug line and return MySqlMapper.
 */
package com.quaronia.usergroupmanager.db.mysql;

import com.quaronia.usergroupmanager.db.DBDatasource;
import com.quaronia.usergroupmanager.db.DBManager;

import org.apache.ibatis.session.SqlSessionFactory;

public class MySqlManager extends DBManager {

	public MySqlManager(String namespace, SqlSessionFactory sessionFactory, DBDatasource dbDatasource) {
		super(namespace, sessionFactory, dbDatasource);
	}

	@Override
	protected final Class<MySqlMapper> getMapperClass() {
		getLog().debug("Getting MySqlMapper");
		return MySqlMapper.class;
	}
}
