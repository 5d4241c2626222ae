package com.quaronia.usergroupmanager.db.custom;

import com.quaronia.usergroupmanager.db.DBMapper;

/**
 * Custom database Mapper
 */
public interface CustomMapper extends DBMapper {

}
