package com.raldanor.rest.system;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A service to submit: its uri (e.g. //com.raldanor.grid/list.jobs) and its parameters.
 */
public class ServiceRequest {

	public String service;
	public Map<String, String> parameters = new LinkedHashMap<>();
}
