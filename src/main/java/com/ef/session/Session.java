package com.ef.session;

import com.ef.XMLUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Items for the user's session table: put in a result as ef:session with one ef:item per key, they are kept by the
 * portal under their key, so a later page can read them.
 */
public class Session {

	private static final String NS = "http://www.raldanor.com/2000/RaldaNor";

	private final Map<String, Element> items = new LinkedHashMap<>();

	public void addItem(final String key, final Element value) {
		items.put(key, value);
	}

	public Node toNode() {
		final Document doc = XMLUtils.emptyDocument();
		final Element session = doc.createElementNS(NS, "ef:session");
		doc.appendChild(session);
		items.forEach((key, value) -> {
			final Element item = doc.createElementNS(NS, "ef:item");
			item.setAttribute("id", key);
			item.appendChild(doc.importNode(value, true));
			session.appendChild(item);
		});
		return session;
	}
}
