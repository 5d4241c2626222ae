/*
 * Reads interactive sessions from a service result. spoolers collects the ef:spooler elements, and
 * metadata turns a spooler's ef:metadata elements into a map keyed by their id. The constructor
 * combines the spooler's attributes with the INTERACTIVE_SESSION_* entries of that map, and
 * Connection uses the same two helpers.
 */
package com.raldanor.rest.vdi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An interactive session: its spooler (ef:spooler uri name owner created) and the INTERACTIVE_SESSION_* metadata
 * the interactive plug-in keeps there.
 */
public class InteractiveSession {

	/**
	 * Namespace matched by spoolers and metadata; spooler or metadata elements in any other
	 * namespace are ignored.
	 */
	static final String EF_NS = "http://www.raldanor.com/2000/RaldaNor";

	public final String uri;
	public final String name;
	public final String owner;
	public final long created;
	public final String status;
	public final String cluster;
	public final String os;
	public final String remote;
	public final String jobManager;
	public final String executionHost;

	InteractiveSession(Element spooler) {
		Map<String, String> metadata = metadata(spooler);
		uri = spooler.getAttribute("uri");
		name = spooler.getAttribute("name");
		owner = spooler.getAttribute("owner");
		// An absent created attribute gives 0, and a non-numeric one throws NumberFormatException.
		created = spooler.hasAttribute("created") ? Long.parseLong(spooler.getAttribute("created")) : 0;
		status = metadata.get("INTERACTIVE_SESSION_STATUS");
		cluster = metadata.get("INTERACTIVE_SESSION_CLUSTER");
		os = metadata.get("INTERACTIVE_SESSION_OS");
		remote = metadata.get("INTERACTIVE_SESSION_REMOTE");
		jobManager = metadata.get("INTERACTIVE_SESSION_JOBMANAGER");
		executionHost = metadata.get("INTERACTIVE_SESSION_EXECUTION_HOST");
	}

	public static List<InteractiveSession> asList(Node result) {
		List<InteractiveSession> sessions = new ArrayList<>();
		for (Element spooler : spoolers(result)) {
			sessions.add(new InteractiveSession(spooler));
		}
		return sessions;
	}

	/** The ef:spooler elements of the result. */
	static List<Element> spoolers(Node result) {
		List<Element> list = new ArrayList<>();
		// A Document is reduced to its root element; any other node must be an Element for the
		// cast.
		Element root = result instanceof Document ? ((Document) result).getDocumentElement() : (Element) result;
		// getElementsByTagNameNS searches descendants only, so a result that is itself a spooler
		// is added here first.
		if (EF_NS.equals(root.getNamespaceURI()) && "spooler".equals(root.getLocalName())) {
			list.add(root);
		}
		NodeList nodes = root.getElementsByTagNameNS(EF_NS, "spooler");
		for (int i = 0; i < nodes.getLength(); i++) {
			list.add((Element) nodes.item(i));
		}
		return list;
	}

	/** The spooler's ef:metadata (id, text). */
	static Map<String, String> metadata(Element spooler) {
		Map<String, String> metadata = new HashMap<>();
		NodeList nodes = spooler.getElementsByTagNameNS(EF_NS, "metadata");
		for (int i = 0; i < nodes.getLength(); i++) {
			// Text is kept untrimmed, and when two entries share an id the later one wins.
			metadata.put(((Element) nodes.item(i)).getAttribute("id"), nodes.item(i).getTextContent());
		}
		return metadata;
	}
}
