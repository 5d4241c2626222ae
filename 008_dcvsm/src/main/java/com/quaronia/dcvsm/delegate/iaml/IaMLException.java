/*
 * Checked exception from IaML session queries, thrown when a delegate session id matches zero or
 * several spoolers.
 */
package com.quaronia.dcvsm.delegate.iaml;

public class IaMLException extends Exception {

	private static final long serialVersionUID = -5553864154566796664L;

	public IaMLException() {
		super();
	}

	public IaMLException(final String msg) {
		super(msg);
	}

	public IaMLException(final String msg, final Throwable t) {
		super(msg, t);
	}
}
