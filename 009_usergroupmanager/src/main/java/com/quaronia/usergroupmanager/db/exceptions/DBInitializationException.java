/*
 * Unchecked exception for database setup failures. The two-string form builds a message such as
 * "Invalid configuration parameter (driver) with value (x)".
 */
package com.quaronia.usergroupmanager.db.exceptions;

public class DBInitializationException extends RuntimeException {

	public DBInitializationException() {
		super();
	}
	
	public DBInitializationException(String message) {
		super(message);
	}
	
	public DBInitializationException(String parameter, String value) {
		super("Invalid configuration parameter (" + parameter + ") with value (" + value + ")");
	}
}
