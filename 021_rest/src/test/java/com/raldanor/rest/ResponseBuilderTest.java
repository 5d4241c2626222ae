/*
 * Builds ef:result documents by hand and passes them through an anonymous AbstractResponseBuilder,
 * then checks the status and the RestError it maps. A result with no ef:error yields 200 and
 * whatever buildEntity returns. A result with an ef:error yields 400 with a service-typed
 * RestError, and errors made by RestUtils carry the type rest.
 */
package com.raldanor.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.raldanor.common.utils.xml.DocParser;
import com.raldanor.host.Host;

import java.nio.file.Path;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** The error mapping of AbstractResponseBuilder and RestError. */
class ResponseBuilderTest {

	@BeforeAll
	static void host(@TempDir Path root) {
		new Host(root);
	}

	/**
	 * buildEntity returns the result's text, so a success entity is the plain string "done".
	 */
	private static final AbstractResponseBuilder BUILDER = new AbstractResponseBuilder() {
		@Override
		protected Object buildEntity(Node result) {
			return result.getTextContent();
		}
	};

	/**
	 * With no arguments the result just holds "done"; otherwise the arguments are read as
	 * element-name and text pairs under one ef:error, and the i + 1 < length test drops a trailing
	 * name that has no pair.
	 */
	private static Element result(String... error) {
		Document doc = new DocParser().newDocument();
		Element result = doc.createElementNS(Host.NS, "ef:result");
		doc.appendChild(result);
		if (error.length == 0) {
			result.setTextContent("done");
			return result;
		}
		Element e = (Element) result.appendChild(doc.createElementNS(Host.NS, "ef:error"));
		for (int i = 0; i + 1 < error.length; i += 2) {
			e.appendChild(doc.createElementNS(Host.NS, error[i])).setTextContent(error[i + 1]);
		}
		return result;
	}

	@Test
	void aResultWithoutErrorIsOkWithTheBuiltEntity() {
		Response response = BUILDER.build(result());
		assertEquals(200, response.getStatus());
		assertEquals("done", response.getEntity());
	}

	@Test
	void anEfErrorIsABadRequestWithItsTitleAndMessages() {
		Response response = BUILDER.build(result("ef:title", "Service failed", "ef:message", "Exit status 2", "ef:secondary-message", "see log"));
		assertEquals(400, response.getStatus());
		RestError error = (RestError) response.getEntity();
		assertEquals("Service failed", error.getTitle());
		// The message and the secondary message are joined with a newline.
		assertEquals("Exit status 2\nsee log", error.getMessage());
		assertEquals("service", error.getType());
		// An error that has only a title has a null message; RestError.of takes the ef:error
		// element itself, which is the result's first child.
		assertNull(RestError.of((Element) result("ef:title", "t").getFirstChild()).getMessage());
	}

	@Test
	void restErrorsOfTheRestLayerAreTypedRest() {
		Response response = RestUtils.newErrorResponse("users", "No", "Monitoring Error", Response.Status.UNAUTHORIZED);
		assertEquals(401, response.getStatus());
		assertEquals("rest", ((RestError) response.getEntity()).getType());
	}
}
