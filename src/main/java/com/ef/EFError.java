/*
 * Models a failed outcome in the ef namespace. It can be built from text, from a parsed ef:error
 * element or from an exception, and it turns back into a DOM element, an XML string or an
 * EFErrorException. Field access lets JAXB fill it straight from service answers, and only
 * non-null parts are written out.
 */
package com.ef;

import com.raldanor.common.strategy.scriptlet.EFErrorException;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A failed outcome: ef:error with ef:title, ef:message and, when known, ef:secondary-message and ef:command. JAXB
 * reads it from service answers too.
 */
@XmlRootElement(name = "error", namespace = EFSuccess.NS)
@XmlAccessorType(XmlAccessType.FIELD)
public class EFError {

	@XmlElement(namespace = EFSuccess.NS)
	private String title;

	@XmlElement(namespace = EFSuccess.NS)
	private String message;

	@XmlElement(name = "secondary-message", namespace = EFSuccess.NS)
	private String secondaryMessage;

	@XmlElement(namespace = EFSuccess.NS)
	private String command;

	/** For JAXB. */
	public EFError() {
	}

	public EFError(final String title, final String message) {
		this(title, message, null);
	}

	public EFError(final String title, final String message, final String command) {
		this.title = title;
		this.message = message;
		this.command = command;
	}

	/** Reads an ef:error element. */
	public EFError(final Element error) {
		// Missing children yield null, so parts absent from the element stay unset.
		// secondaryMessage is assigned afterwards because no text constructor takes it.
		this(text(error, "ef:title"), text(error, "ef:message"), text(error, "ef:command"));
		secondaryMessage = text(error, "ef:secondary-message");
	}

	/** An EFErrorException keeps its title; any other exception is titled with its class name. */
	public EFError(final Exception e) {
		if ( e instanceof EFErrorException ) {
			title = ((EFErrorException) e).getTitle();
			secondaryMessage = ((EFErrorException) e).getSecondaryMessage();
		}
		else {
			title = e.getClass().getSimpleName();
		}
		// A null exception message falls back to toString, which for a plain Throwable is its full
		// class name.
		message = e.getMessage() == null ? e.toString() : e.getMessage();
	}

	private static String text(final Element parent, final String tagName) {
		final Element e = XMLUtils.getFirstElementByTagName(parent, tagName);
		// The e == parent test stops a parent that itself carries the tag name from being read as
		// its own child.
		return e == null || e == parent ? null : e.getTextContent();
	}

	static void appendText(final Element parent, final String tagName, final String text) {
		// Null text adds no element at all, so absent parts leave no empty tags.
		if ( text != null ) {
			final Element e = parent.getOwnerDocument().createElementNS(EFSuccess.NS, tagName);
			e.setTextContent(text);
			parent.appendChild(e);
		}
	}

	public Element toElement() {
		// Each call builds a fresh document that owns the returned element, so a caller must
		// import the element before placing it in another document.
		final Document doc = XMLUtils.emptyDocument();
		final Element error = doc.createElementNS(EFSuccess.NS, "ef:error");
		doc.appendChild(error);
		appendText(error, "ef:title", title);
		appendText(error, "ef:message", message);
		appendText(error, "ef:secondary-message", secondaryMessage);
		appendText(error, "ef:command", command);
		return error;
	}

	public String toXMLString() {
		try {
			return XMLUtils.nodeToString(toElement());
		}
		catch (final Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public EFErrorException toException() {
		return new EFErrorException(title, message, secondaryMessage);
	}

	/** "title: message". */
	@Override
	public String toString() {
		return title + ": " + message;
	}
}
