/*
 * Stand-in for the portal's upload client library (com.raldanor.parser, shipped with the portal server, not in this project): makes an uploader for a portal endpoint (the portal's root URL).
 */
package com.raldanor.parser.upload;

import java.net.MalformedURLException;
import java.net.URL;

public final class UploaderFactory {

    /** The portal's upload servlet, under the endpoint. */
    public static final String UPLOAD_PATH = "/raldanor/upload";

    private UploaderFactory() {
    }

    public static Uploader create(String endpoint, Param[] params) throws UploaderProblem {
        try {
            return new Uploader(new URL(endpoint + UPLOAD_PATH), params);
        } catch (MalformedURLException e) {
            throw new UploaderProblem("Upload", "Invalid upload endpoint " + endpoint, e);
        }
    }
}
