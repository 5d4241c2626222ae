package com.quaronia.usergroupmanager.db.derby;

import com.quaronia.usergroupmanager.db.DBMapper;

/**
 * Derby Mapper
 */
public interface DerbyMapper extends DBMapper {

}
