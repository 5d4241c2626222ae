/*
 * Stand-in for the portal server's upload receiver (host, not in this project): POST <ctx>/raldanor/upload,
 * multipart/form-data with the uploader's fields (reuseSpooler optional) and "file" parts named by their URL-encoded
 * relative name. Stores the files in the reused spooler or a new one, and answers text: the spooler uri, then the
 * stored names, one a line.
 */
package com.raldanor.stubs.web;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

public class UploadServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        String reuse = req.getParameter("reuseSpooler");
        Path spooler = reuse != null ? WebHost.spooler(reuse) : Files.createTempDirectory(WebHost.spoolerRoot(), "spooler");
        if (spooler == null) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "No spooler " + reuse);
            return;
        }
        StringBuilder answer = new StringBuilder(WebHost.uri(spooler)).append('\n');
        for (Part part : req.getParts()) {
            if (!"file".equals(part.getName())) {
                continue;
            }
            String name = URLDecoder.decode(part.getSubmittedFileName(), "UTF-8");
            Path target = spooler.resolve(name).normalize();
            if (!target.startsWith(spooler) || target.equals(spooler)) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Bad file name " + name);
                return;
            }
            Files.createDirectories(target.getParent());
            try (InputStream in = part.getInputStream()) {
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
            answer.append(spooler.relativize(target).toString().replace('\\', '/')).append('\n');
        }
        resp.setContentType("text/plain;charset=UTF-8");
        resp.getOutputStream().write(answer.toString().getBytes(StandardCharsets.UTF_8));
    }
}
