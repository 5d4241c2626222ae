/*
 * Job mapper variant that adds nothing to JobMapper.
 */
package com.ef.grid.jobcache.data;

public interface SQLServerJobMapper extends JobMapper
{
    
}
