/*
 * Stand-in for the portal's upload client library (com.raldanor.parser, shipped with the portal server, not in this project): an upload that could not be made, with a title and message for the user.
 */
package com.raldanor.parser.upload;

public class UploaderProblem extends Exception {

    private static final long serialVersionUID = 1L;

    private final String title;

    public UploaderProblem(String title, String message, Throwable cause) {
        super(message, cause);
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
