/*
 * Manager for Oracle. It passes its constructor arguments unchanged to DBManager and overrides
 * getMapperClass, made final here, to log a debug line and return OracleMapper.
 */
package com.quaronia.usergroupmanager.db.oracle;

import com.quaronia.usergroupmanager.db.DBDatasource;
import com.quaronia.usergroupmanager.db.DBManager;

import org.apache.ibatis.session.SqlSessionFactory;

public class OracleManager extends DBManager {
	
	public OracleManager(String namespace, SqlSessionFactory sessionFactory, DBDatasource dbDatasource) {
		super(namespace, sessionFactory, dbDatasource);
	}
	
	@Override
	protected final Class<OracleMapper> getMapperClass() {
		getLog().debug("Getting OracleMapper");
		return OracleMapper.class;
	}
}
