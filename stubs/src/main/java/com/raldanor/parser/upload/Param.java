/*
 * Stand-in for the portal's upload client library (com.raldanor.parser, shipped with the portal server, not in this project): one form field of the upload request.
 */
package com.raldanor.parser.upload;

public final class Param {

    final String name;
    final String value;

    private Param(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public static Param newOptionId(String value) {
        return new Param("optionId", value);
    }

    public static Param newTargetService(String value) {
        return new Param("targetService", value);
    }

    public static Param newTargetSdfPath(String value) {
        return new Param("targetSdfPath", value);
    }

    public static Param newReuseSpooler(String value) {
        return new Param("reuseSpooler", value);
    }

    public static Param newWindowId(String value) {
        return new Param("windowId", value);
    }
}
