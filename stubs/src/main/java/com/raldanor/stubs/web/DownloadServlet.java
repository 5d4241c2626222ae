/*
 * Stand-in for the portal server's download servlet (host, not in this project): GET <ctx>/raldanor/download with
 * _spooler (uri) and _file (name inside the spooler; or the path after /download/) sends that file. _plugin and
 * _size are taken but not needed: every spooler lives under the one spooler root.
 */
package com.raldanor.stubs.web;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DownloadServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Path spooler = WebHost.spooler(req.getParameter("_spooler"));
        String name = req.getParameter("_file") != null ? req.getParameter("_file") : req.getPathInfo();
        Path file = spooler == null || name == null ? null : spooler.resolve(name.replaceFirst("^/+", "")).normalize();
        if (file == null || !file.startsWith(spooler) || !Files.isRegularFile(file)) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No file " + name + " in spooler " + req.getParameter("_spooler"));
            return;
        }
        resp.setContentType("application/octet-stream");
        resp.setContentLengthLong(Files.size(file));
        resp.setHeader("Content-Disposition", "attachment; filename=\"" + file.getFileName() + "\"");
        Files.copy(file, resp.getOutputStream());
    }
}
