/*
 * Grid-error mapper variant that adds nothing to GridErrorMapper.
 */
package com.ef.grid.jobcache.data;

public interface DefaultGridErrorMapper extends GridErrorMapper
{

}
