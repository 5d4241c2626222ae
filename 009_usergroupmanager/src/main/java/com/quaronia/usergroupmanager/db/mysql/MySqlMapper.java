package com.quaronia.usergroupmanager.db.mysql;

import com.quaronia.usergroupmanager.db.DBMapper;

/**
 * MySQL Mapper
 */
public interface MySqlMapper extends DBMapper {

}
