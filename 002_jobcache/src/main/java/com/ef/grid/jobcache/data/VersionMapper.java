/*
 * Declares mapper operations that add, update and read a single stored version string.
 */
package com.ef.grid.jobcache.data;

import org.apache.ibatis.annotations.Param;

public interface VersionMapper extends DatabaseMapper
{
    void addVersion( @Param( "version" ) String version );
    
    void updateVersion( @Param( "version" ) String version );
    
    String getVersion();
}
