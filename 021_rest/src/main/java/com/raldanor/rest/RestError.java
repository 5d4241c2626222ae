package com.raldanor.rest;

import com.raldanor.common.utils.xml.XMLUtils;

import io.swagger.v3.oas.annotations.media.Schema;

import org.w3c.dom.Element;

/**
 * The JSON answer of a failed operation: the service, title, message and type ("rest" for errors of the REST
 * layer, "service" for an ef:error of the portal service that was run).
 */
@Schema(description = "Error of an operation")
public class RestError {

	private String service;
	private String title;
	private String message;
	private String type;

	/** The error of an ef:error element: its ef:title and ef:message (with ef:secondary-message, if any). */
	public static RestError of(Element error) {
		RestError restError = new RestError();
		restError.setTitle(text(error, "ef:title"));
		String secondary = text(error, "ef:secondary-message");
		restError.setMessage(secondary == null ? text(error, "ef:message") : text(error, "ef:message") + "\n" + secondary);
		restError.setType("service");
		return restError;
	}

	private static String text(Element error, String tag) {
		Element child = XMLUtils.getFirstChildElementByTagName(error, tag);
		return child == null ? null : child.getTextContent().trim();
	}

	public String getService() { return service; }
	public void setService(String service) { this.service = service; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getMessage() { return message; }
	public void setMessage(String message) { this.message = message; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
}
