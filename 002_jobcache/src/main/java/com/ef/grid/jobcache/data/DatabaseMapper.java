/*
 * Declares table lifecycle operations that the other mapper interfaces inherit.
 */
package com.ef.grid.jobcache.data;

public interface DatabaseMapper
{
    void createTable();
    
    void createArrayIndex();
    
    void createQueueIndex();
    
    void emptyTable();
    
    void deleteTable();
}
