package com.raldanor.rest.vdi;

/**
 * How a client connects to an interactive session: DCV, with the session's DCV connection file.
 */
public enum ConnectionType {
	DCV
}
