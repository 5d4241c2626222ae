package com.raldanor.rest.vdi;

/**
 * What a client needs to connect to a session: the connection service's result as XML text.
 */
public class ConnectionData {

	public String connection;

	public ConnectionData setConnection(String connection) {
		this.connection = connection;
		return this;
	}
}
