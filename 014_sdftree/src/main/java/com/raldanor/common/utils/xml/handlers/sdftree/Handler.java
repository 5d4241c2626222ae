package com.raldanor.common.utils.xml.handlers.sdftree;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * URL protocols handlers for use with the SDF tree.
 *
 */
public class Handler extends URLStreamHandler {
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected URLConnection openConnection(URL u) throws IOException {
		// Each call builds a fresh connection, so the folder listing is rebuilt on every open.
		return new SdfTreeURLConnection(u);
	}
}
