/*
 * Creates the ef:view, ef:data-item and ef:warning elements of the statistics views in the given
 * document, all under the one namespace NS. The helpers only create elements; the caller must
 * append each one where it belongs.
 */
package com.ef.statistics;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Elements of the statistics views, in the RaldaNor namespace.
 */
public final class XmlUtils {

    public static final String NS = "http://www.raldanor.com/2000/RaldaNor";

    private XmlUtils() {
    }

    /** ef:view name="NAME". */
    public static Element createViewElem(Document document, String name) {
        Element view = document.createElementNS(NS, "ef:view");
        view.setAttribute("name", name);
        return view;
    }

    /** ef:view type="TYPE" name="NAME". */
    public static Element createViewElem(Document document, String type, String name) {
        // Builds on the one-argument form and only adds the type, so both forms set the name the
        // same way.
        Element view = createViewElem(document, name);
        view.setAttribute("type", type);
        return view;
    }

    /** ef:data-item id="ID" label="LABEL" holding the value. */
    public static Element createDataItemElem(Document document, String id, String label, String value) {
        Element item = document.createElementNS(NS, "ef:data-item");
        item.setAttribute("id", id);
        item.setAttribute("label", label);
        // setTextContent removes any existing children, and a null value leaves the item with no
        // text.
        item.setTextContent(value);
        return item;
    }

    /** ef:warning holding the message. */
    public static Element createWarningElem(Document document, String message) {
        Element warning = document.createElementNS(NS, "ef:warning");
        warning.setTextContent(message);
        return warning;
    }
}
