/*
 * Stand-in for the portal server's spooler (host API, not part of this project): a folder under the spooler root,
 * uri "spooler://" + its absolute path, with owner, type, name, TTL, guests and metadata kept in its .efspooler file.
 * Its type is also its metadata EF_SPOOLER_TYPE.
 */
package com.raldanor.repository;

import com.raldanor.common.utils.xml.DocParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SpoolerDetails {

    public static final String FILE = ".efspooler";
    private static final String NS = "http://www.raldanor.com/2000/RaldaNor";
    private static final String META = "metadata.", GUESTS = "guests.";

    private final Path dir;
    private final String viewer;
    private final Properties props = new Properties();

    /** The spooler in that folder, seen by the user viewer. */
    public SpoolerDetails(Path dir, String viewer) {
        this.dir = dir.toAbsolutePath().normalize();
        this.viewer = viewer;
        refresh();
    }

    /** Creates the spooler folder and its file. */
    public static SpoolerDetails create(Path dir, String owner, String type, String ttl) {
        try {
            Files.createDirectories(dir);
            Properties p = new Properties();
            p.setProperty("owner", owner);
            p.setProperty("type", type);
            p.setProperty("name", dir.getFileName().toString());
            p.setProperty("created", Long.toString(System.currentTimeMillis()));
            p.setProperty("ttl", ttl);
            p.setProperty(META + "EF_SPOOLER_TYPE", type);
            try (Writer w = Files.newBufferedWriter(dir.resolve(FILE))) {
                p.store(w, "spooler");
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new SpoolerDetails(dir, owner);
    }

    public void refresh() {
        props.clear();
        try (Reader r = Files.newBufferedReader(dir.resolve(FILE))) {
            props.load(r);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void save() {
        try (Writer w = Files.newBufferedWriter(dir.resolve(FILE))) {
            props.store(w, "spooler");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String getUri() { return "spooler://" + dir; }
    public String getPath() { return dir.toString(); }
    public String getName() { return props.getProperty("name"); }
    public String getUser() { return props.getProperty("owner"); }
    public String getType() { return props.getProperty("type"); }
    public Date getCreationTime() { return new Date(Long.parseLong(props.getProperty("created"))); }
    private String getTTL() { return props.getProperty("ttl", "forever"); }

    public void setName(String name) { props.setProperty("name", name); save(); }
    /** A TTL counts from when it is set (from the creation for the first one). */
    public void setTTL(String ttl) { props.setProperty("ttl", ttl); props.setProperty("ttl.since", Long.toString(System.currentTimeMillis())); save(); }
    public boolean livesForever() { return "forever".equals(getTTL()); }

    /** The TTL is "forever" or a number with an optional unit s, m, h, d or w (seconds by default). */
    public boolean isExpired(long now) {
        if (livesForever()) {
            return false;
        }
        String ttl = getTTL().trim();
        int unit = "smhdw".indexOf(ttl.charAt(ttl.length() - 1));
        long amount = Long.parseLong(unit < 0 ? ttl : ttl.substring(0, ttl.length() - 1));
        long seconds = amount * (unit < 0 ? 1 : new long[] {1, 60, 3600, 86400, 604800}[unit]);
        return Long.parseLong(props.getProperty("ttl.since", props.getProperty("created"))) + seconds * 1000 < now;
    }

    public String getMetadata(String key) { return props.getProperty(META + key); }
    /** A null value removes the key (also in the map form). */
    public void setMetadata(String key, String value) { put(key, value); save(); }
    public void removeMetadata(String key) { props.remove(META + key); save(); }

    public void setMetadata(Map<String, String> metadata) {
        metadata.forEach(this::put);
        save();
    }

    private void put(String key, String value) {
        if (value == null) {
            props.remove(META + key);
        } else {
            props.setProperty(META + key, value);
        }
    }

    public Map<String, String> getAllMetadata() {
        Map<String, String> all = new HashMap<>();
        props.stringPropertyNames().stream().filter(k -> k.startsWith(META))
                .forEach(k -> all.put(k.substring(META.length()), props.getProperty(k)));
        return all;
    }

    /** The users of one guest group; the keys of guests are the user names. */
    public void setGroupGuests(String group, HashMap<String, String> guests) {
        props.setProperty(GUESTS + group, String.join(",", new TreeSet<>(guests.keySet())));
        save();
    }

    public Collection<String> getGuestUsers() {
        Collection<String> users = new TreeSet<>();
        props.stringPropertyNames().stream().filter(k -> k.startsWith(GUESTS))
                .forEach(k -> Arrays.stream(props.getProperty(k).split(",")).filter(u -> !u.isEmpty()).forEach(users::add));
        return users;
    }

    /** Only the owner may change the spooler. */
    public boolean checkWriteAuthorization() {
        return getUser().equals(viewer);
    }

    public Element toNode() {
        Document doc = new DocParser().newDocument();
        Element e = (Element) toNode(doc);
        doc.appendChild(e);
        return e;
    }

    public Element toNode(Document doc) {
        Element e = doc.createElementNS(NS, "ef:spooler");
        e.setAttribute("uri", getUri());
        e.setAttribute("name", getName());
        e.setAttribute("owner", getUser());
        e.setAttribute("type", getType());
        e.setAttribute("created", Long.toString(getCreationTime().getTime()));
        e.setAttribute("ttl", getTTL());
        getAllMetadata().forEach((k, v) -> {
            Element m = doc.createElementNS(NS, "ef:metadata");
            m.setAttribute("id", k);
            m.setTextContent(v);
            e.appendChild(m);
        });
        return e;
    }
}
