/*
 * Checked exception carrying only a message, thrown by DBManager's operations.
 */
package com.quaronia.usergroupmanager.db.exceptions;

public class DBException extends Exception {

	public DBException(String message) {
		super(message);
	}
}
