/*
 * Stand-in for the portal server's XML helpers (host API, not part of this project).
 */
package com.raldanor.common.utils.xml;

import java.io.IOException;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class XMLUtils {

    private XMLUtils() {
    }

    public static void removeNode(Node node) {
        if (node != null && node.getParentNode() != null) {
            node.getParentNode().removeChild(node);
        }
    }

    /** The node itself when it is an element with that qualified name, else its first descendant of that name. */
    public static Element getFirstElementByTagName(Node node, String tagName) {
        if (node instanceof Element && tagName.equals(node.getNodeName())) {
            return (Element) node;
        }
        NodeList list = node instanceof Document ? ((Document) node).getElementsByTagName(tagName)
                : node instanceof Element ? ((Element) node).getElementsByTagName(tagName) : null;
        return list == null || list.getLength() == 0 ? null : (Element) list.item(0);
    }

    public static Element getFirstChildElementByTagName(Element element, String tagName) {
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && tagName.equals(child.getNodeName())) {
                return (Element) child;
            }
        }
        return null;
    }

    /** The text of all the nodes, one after the other. */
    public static String asText(NodeList nodes) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < nodes.getLength(); i++) {
            text.append(nodes.item(i).getTextContent());
        }
        return text.toString();
    }

    /** The node as indented XML, without an XML declaration. */
    public static String nodeToString(Node node) throws TransformerException, IOException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        try (StringWriter out = new StringWriter()) {
            transformer.transform(new DOMSource(node), new StreamResult(out));
            return out.toString().trim();
        }
    }
}
