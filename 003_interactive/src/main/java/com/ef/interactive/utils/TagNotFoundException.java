/*
 * Builds an exception whose message names the missing tag and the output it was looked for in,
 * rendered as XML text.
 */
package com.ef.interactive.utils;

import com.ef.XMLUtils;

import org.w3c.dom.Node;

/**
 * A service output without the expected tag.
 */
public class TagNotFoundException extends Exception {

    public TagNotFoundException(final String tag, final Node output) {
        super(String.format("Cannot find (%s) tag in output (%s)", tag, text(output)));
    }

    private static String text(final Node output) {
        try {
            return XMLUtils.nodeToString(output);
        } catch (final Exception e) {
            // If serialization throws, the message falls back to the node's toString, or "null"
            // for a null node.
            return String.valueOf(output);
        }
    }
}
