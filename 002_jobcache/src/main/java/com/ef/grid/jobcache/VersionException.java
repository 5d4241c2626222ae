/*
 * Jobcache exception type that Version.isNewerThan raises when a version string cannot be
 * compared.
 */
package com.ef.grid.jobcache;

@SuppressWarnings("serial")
public class VersionException extends JobcacheException {

	public VersionException() {
		super();
	}
	
	public VersionException(String message) {
		super(message);
	}
	
	public VersionException(String message, Throwable e) {
		super(message, e);
	}

}
