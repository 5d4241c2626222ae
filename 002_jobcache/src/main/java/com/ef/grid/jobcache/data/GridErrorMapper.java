/*
 * Declares MyBatis mapper operations for stored grid errors, keyed by a grid and cluster pair
 * where the @Param name binds the argument.
 */
package com.ef.grid.jobcache.data;

import com.ef.grid.jobcache.GridClusterPair;
import com.ef.grid.jobcache.GridError;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface GridErrorMapper extends DatabaseMapper
{
    void addGridError( GridError gridError );
    
    void updateGridError( GridError gridError );
    
    void invalidateGridError( @Param( "gcPair" ) GridClusterPair gcPair );
    
    List<GridError> getGridErrors();
    
    /**
     * The timestamp is compared as epoch milliseconds, as getCurrentGridError passes it after
     * subtracting the error timeout from the current time.
     */
    List<GridError> getValidGridErrorNewerThan(
            @Param( "gcPair" ) GridClusterPair gcPair,
            @Param( "timestamp" ) long timestamp );
}
