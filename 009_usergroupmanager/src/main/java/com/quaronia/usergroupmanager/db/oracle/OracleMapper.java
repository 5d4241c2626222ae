package com.quaronia.usergroupmanager.db.oracle;

import com.quaronia.usergroupmanager.db.DBMapper;

/**
 * Oracle Mapper
 */
public interface OracleMapper extends DBMapper {

}
