/*
 * Stand-in for the portal server's scriptlet error (host API, not part of this project): the host turns it into an
 * ef:error with this title and message.
 */
package com.raldanor.common.strategy.scriptlet;

public class EFErrorException extends Exception {

    private final String title;
    private final String secondaryMessage;

    public EFErrorException(String title, String message) {
        this(title, message, null);
    }

    public EFErrorException(String title, String message, String secondaryMessage) {
        super(message);
        this.title = title;
        this.secondaryMessage = secondaryMessage;
    }

    public String getTitle() {
        return title;
    }

    public String getSecondaryMessage() {
        return secondaryMessage;
    }
}
