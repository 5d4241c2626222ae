package com.ef.interactive.utils;

import org.w3c.dom.Element;

/**
 * A service answered with an ef:error; the element is its output.
 */
public class ExecuteException extends Exception {

    private final transient Element element;

    public ExecuteException(final Element element, final String message) {
        super(message);
        this.element = element;
    }

    public Element getElement() {
        return element;
    }
}
