/*
 * Manager for Derby. It passes its constructor arguments unchanged to DBManager and overrides
 * getMapperClass, made final here, to log a debug line and return DerbyMapper.
 */
package com.quaronia.usergroupmanager.db.derby;

import com.quaronia.usergroupmanager.db.DBDatasource;
import com.quaronia.usergroupmanager.db.DBManager;

import org.apache.ibatis.session.SqlSessionFactory;

public class DerbyManager extends DBManager {
	
	public DerbyManager(String namespace, SqlSessionFactory sessionFactory, DBDatasource dbDatasource) {
		super(namespace, sessionFactory, dbDatasource);
	}
	
	@Override
	protected final Class<DerbyMapper> getMapperClass() {
		getLog().debug("Getting DerbyMapper");
		return DerbyMapper.class;
	}
}
