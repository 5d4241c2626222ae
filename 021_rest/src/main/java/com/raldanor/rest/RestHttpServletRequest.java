package com.raldanor.rest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A REST request: its translated path is the service description file (SDF) of the resource it addresses, named by
 * the first segment of its path info (e.g. /grid/hosts gives the grid SDF).
 */
public class RestHttpServletRequest extends HttpServletRequestWrapper {

	public RestHttpServletRequest(HttpServletRequest request) {
		super(request);
	}

	@Override
	public String getPathTranslated() {
		return RestUtils.getPathTranslatedFor(getPathInfo());
	}
}
