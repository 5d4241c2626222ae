package com.ef;

import java.io.File;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM helpers of the scriptlets. Documents are namespace aware; tag names are qualified names such as "ef:output".
 */
public final class XMLUtils {

	private XMLUtils() {
	}

	private static DocumentBuilderFactory factory() {
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory;
	}

	public static Document emptyDocument() {
		try {
			return factory().newDocumentBuilder().newDocument();
		}
		catch (final ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Document parseAsDocument(final File file) throws Exception {
		return factory().newDocumentBuilder().parse(file);
	}

	/** The node as XML text, without an XML declaration. */
	public static String nodeToString(final Node node) throws Exception {
		final Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		final StringWriter out = new StringWriter();
		transformer.transform(new DOMSource(node), new StreamResult(out));
		return out.toString();
	}

	/** The node itself when it is an element of that name, else its first descendant element of that name, or null. */
	public static Element getFirstElementByTagName(final Node node, final String tagName) {
		if (node instanceof Element && tagName.equals(node.getNodeName())) {
			return (Element) node;
		}
		final NodeList list = node instanceof Document ?
				((Document) node).getElementsByTagName(tagName) :
				node instanceof Element ? ((Element) node).getElementsByTagName(tagName) : null;
		return list == null || list.getLength() == 0 ? null : (Element) list.item(0);
	}

	/** The text of the first ef:output element in the node, or null when there is none. */
	public static String getEfOutputText(final Node node) {
		final Element output = getFirstElementByTagName(node, "ef:output");
		return output == null ? null : output.getTextContent();
	}
}
