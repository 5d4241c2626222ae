/*
 * Checked exception thrown by this package for failures reading or validating cluster
 * configuration.
 */
package com.quaronia.dcvsm;

public class DCVSMException extends Exception {

	private static final long serialVersionUID = 6574076047716170901L;

	public DCVSMException() {
		super();
	}

	public DCVSMException(String msg) {
		super(msg);
	}
	
	public DCVSMException(String msg, Throwable t) {
		super(msg,t);
	}
}
