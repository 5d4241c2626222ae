/*
 * Checked exception that wraps job-list parse failures other than grid error reports.
 */
package com.ef.grid.jobcache;

public class JobcacheException extends Exception 
{ 
	public JobcacheException() { }
	public JobcacheException(String message)                     { super(message); }
	public JobcacheException(String message, Throwable e) { super(message, e); }
}
