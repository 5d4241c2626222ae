package com.raldanor.rest;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * The JSON answer of an operation that returns no data: which service answered, and what was done.
 */
@Schema(description = "Outcome of an operation")
public class RestResponse {

	public final String title;
	public final String message;

	public RestResponse(String title, String message) {
		this.title = title;
		this.message = message;
	}
}
