package com.raldanor.rest.grid;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A cluster of a grid (GridML grid:cluster: id, type = the grid).
 */
public class Cluster {

	static final String GRID_NS = "http://www.raldanor.com/2000/GRID";

	public final String id;
	public final String grid;

	Cluster(Element cluster) {
		id = cluster.getAttribute("id");
		grid = cluster.getAttribute("type");
	}

	public static List<Cluster> asList(Node result) {
		List<Cluster> clusters = new ArrayList<>();
		for (Element e : elements(result, "cluster")) {
			clusters.add(new Cluster(e));
		}
		return clusters;
	}

	/** The GridML elements of that local name under the node (the node itself included). */
	static List<Element> elements(Node node, String name) {
		List<Element> list = new ArrayList<>();
		if (node instanceof Element && GRID_NS.equals(node.getNamespaceURI()) && name.equals(node.getLocalName())) {
			list.add((Element) node);
		} else if (node instanceof Element || node instanceof org.w3c.dom.Document) {
			NodeList nodes = node instanceof Element ? ((Element) node).getElementsByTagNameNS(GRID_NS, name)
					: ((org.w3c.dom.Document) node).getElementsByTagNameNS(GRID_NS, name);
			for (int i = 0; i < nodes.getLength(); i++) {
				list.add((Element) nodes.item(i));
			}
		}
		return list;
	}

	/** The text of the element's first GridML child of that name, or null. */
	static String text(Element element, String name) {
		NodeList nodes = element.getElementsByTagNameNS(GRID_NS, name);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}
}
