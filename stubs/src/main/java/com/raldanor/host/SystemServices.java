/*
 * Stand-in for the portal server's own services (agent com.raldanor.system, not part of this project), registered as
 * //com.raldanor.system/{list.spoolers,delete.spooler,list.files,upload.file}: the caller's spoolers in the host's
 * spooler store. Parameters: spooler (uri), details (true: sizes and dates), file (a local file) and name.
 */
package com.raldanor.host;

import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.xml.DocParser;
import com.raldanor.repository.SpoolerDetails;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SystemServices {

    private final ScriptletEnvironment env;

    public SystemServices(ScriptletEnvironment env) {
        this.env = env;
    }

    private String prop(String name) {
        return env.getEnvironment().getProperty(name);
    }

    private static Element element(String name) {
        Document doc = new DocParser().newDocument();
        Element e = doc.createElementNS(Host.NS, name);
        doc.appendChild(e);
        return e;
    }

    /** ef:list-spoolers: the caller's spoolers. */
    public Element listSpoolers() {
        Element list = element("ef:list-spoolers");
        String user = prop("EF_USER");
        for (SpoolerDetails s : env.querySpoolers(s -> user.equals(s.getUser()))) {
            list.appendChild(s.toNode(list.getOwnerDocument()));
        }
        return list;
    }

    /** The caller's spooler of the parameter spooler. */
    private SpoolerDetails spooler() throws EFErrorException {
        SpoolerDetails s = env.getSpooler(prop("spooler"));
        if (s == null || !s.checkWriteAuthorization()) {
            throw new EFErrorException("Spooler error", "No spooler " + prop("spooler") + " of user " + prop("EF_USER"));
        }
        return s;
    }

    public Element deleteSpooler() throws Exception {
        SpoolerDetails s = spooler();
        try (Stream<Path> files = Files.walk(Paths.get(s.getPath()))) {
            for (Path p : files.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                Files.delete(p);
            }
        }
        Element success = element("ef:success");
        success.setTextContent("Spooler " + s.getUri() + " deleted");
        return success;
    }

    /** ef:file-list: the spooler's files (ef:file name, and with details size and modified). */
    public Element listFiles() throws Exception {
        Path dir = Paths.get(spooler().getPath());
        Element list = element("ef:file-list");
        List<Path> files;
        try (Stream<Path> walk = Files.walk(dir)) {
            files = walk.filter(Files::isRegularFile).filter(p -> !p.getFileName().toString().equals(SpoolerDetails.FILE)).sorted()
                    .collect(Collectors.toList());
        }
        for (Path p : files) {
            Element file = list.getOwnerDocument().createElementNS(Host.NS, "ef:file");
            file.setAttribute("name", dir.relativize(p).toString());
            if ("true".equals(prop("details"))) {
                file.setAttribute("size", Long.toString(Files.size(p)));
                file.setAttribute("modified", Files.getLastModifiedTime(p).toString());
            }
            list.appendChild(file);
        }
        return list;
    }

    /** Copies the local file into the spooler under the name (which must stay inside it): ef:file. */
    public Element uploadFile() throws Exception {
        Path dir = Paths.get(spooler().getPath());
        Path target = dir.resolve(prop("name")).normalize();
        if (!target.startsWith(dir) || target.equals(dir) || target.getFileName().toString().equals(SpoolerDetails.FILE)) {
            throw new EFErrorException("Upload error", "Invalid file name " + prop("name"));
        }
        Files.createDirectories(target.getParent());
        Files.copy(Paths.get(prop("file")), target, StandardCopyOption.REPLACE_EXISTING);
        Element file = element("ef:file");
        file.setAttribute("name", dir.relativize(target).toString());
        file.setAttribute("size", Long.toString(Files.size(target)));
        return file;
    }
}
