/*
 * Builds a successful outcome as an ef:success element, reusing EFError.appendText so that a null
 * title is simply left out. toString renders the element as XML text.
 */
package com.ef;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A successful outcome: ef:success with an optional ef:title and an ef:message.
 */
public class EFSuccess {

	/**
	 * Namespace URI that EFError and EFRedirect also use for their ef: elements.
	 */
	static final String NS = "http://www.raldanor.com/2000/RaldaNor";

	private final String title;
	private final String message;

	public EFSuccess(final String message) {
		this(null, message);
	}

	public EFSuccess(final String title, final String message) {
		this.title = title;
		this.message = message;
	}

	public Element toElement() {
		final Document doc = XMLUtils.emptyDocument();
		final Element success = doc.createElementNS(NS, "ef:success");
		doc.appendChild(success);
		EFError.appendText(success, "ef:title", title);
		EFError.appendText(success, "ef:message", message);
		return success;
	}

	/** The ef:success element as XML text. */
	@Override
	public String toString() {
		try {
			return XMLUtils.nodeToString(toElement());
		}
		catch (final Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
