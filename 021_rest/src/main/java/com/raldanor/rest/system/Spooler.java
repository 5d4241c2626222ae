package com.raldanor.rest.system;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A spooler of ef:list-spoolers (ef:spooler uri name owner type created ttl).
 */
public class Spooler {

	public final String uri;
	public final String name;
	public final String owner;
	public final String type;
	public final long created;
	public final String ttl;

	Spooler(Element spooler) {
		uri = spooler.getAttribute("uri");
		name = spooler.getAttribute("name");
		owner = spooler.getAttribute("owner");
		type = spooler.getAttribute("type");
		created = spooler.hasAttribute("created") ? Long.parseLong(spooler.getAttribute("created")) : 0;
		ttl = spooler.getAttribute("ttl");
	}

	/** The spoolers of the list; none for a null list. */
	public static List<Spooler> asList(Element list) {
		List<Spooler> spoolers = new ArrayList<>();
		for (Node n = list == null ? null : list.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && "spooler".equals(n.getLocalName())) {
				spoolers.add(new Spooler((Element) n));
			}
		}
		return spoolers;
	}
}
