/*
 * Stand-in for the portal server's XML helpers (host API, not part of this project).
 */
package com.raldanor.common.utils.xml;

import org.w3c.dom.Node;

public final class XMLUtils {

    private XMLUtils() {
    }

    public static void removeNode(Node node) {
        if (node != null && node.getParentNode() != null) {
            node.getParentNode().removeChild(node);
        }
    }
}
