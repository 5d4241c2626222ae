package com.ef.serviceprofile;

import com.ef.EFError;

/**
 * Error carrying the fixed title "Service Profile Error"; emitError prints it as XML before
 * exiting.
 */
public class ServiceProfileError
	extends EFError {

	/**
	 * Creates a new instance of the class.
	 *
	 * @param message the error message
	 */
	public ServiceProfileError(final String message) {
		super("Service Profile Error", message);
	}

	/**
	 * Creates a new instance of the class.
	 *
	 * @param message the error message
	 * @param command the executed command
	 */
	public ServiceProfileError(final String message, final String command) {
		super("Service Profile Error", message, command);
	}
}
