package com.ef;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Tells the portal to load another page: ef:redirect holding the URL.
 */
public class EFRedirect {

	private final String url;

	public EFRedirect(final String url) {
		this.url = url;
	}

	public Element toElement() {
		final Document doc = XMLUtils.emptyDocument();
		final Element redirect = doc.createElementNS(EFSuccess.NS, "ef:redirect");
		redirect.setTextContent(url);
		doc.appendChild(redirect);
		return redirect;
	}
}
