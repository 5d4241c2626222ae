package com.ef.interactive.utils;

import com.ef.EFError;

import org.w3c.dom.Element;

/**
 * An error of the interactive scriptlets, answered as ef:error.
 */
public class InteractiveError {

    private final String message;

    public InteractiveError(final String message) {
        this.message = message;
    }

    public Element toElement() {
        return new EFError("Interactive Error", message).toElement();
    }
}
