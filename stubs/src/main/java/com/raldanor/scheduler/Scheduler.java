/*
 * Stand-in for the portal server's scheduler (host API, not part of this project): each trigger is a file under
 * $EF_ROOT/var/triggers (setting EF_TRIGGER_DIR) naming the service, its parameters and the user who scheduled it.
 * `stubs/bin/portal trigger` runs the due ones as that user, with EF_TRIGGER_ID, EF_TRIGGER_GROUP and
 * EF_SCHEDULED_REQUEST=true added to the parameters.
 */
package com.raldanor.scheduler;

import com.raldanor.host.Host;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.w3c.dom.Element;

public final class Scheduler {

    private static final String PARAM = "param.";

    private final Path dir;

    public Scheduler(Path dir) {
        this.dir = dir;
    }

    private Path file(String id, String group) {
        return dir.resolve(URLEncoder.encode(group, StandardCharsets.UTF_8)).resolve(URLEncoder.encode(id, StandardCharsets.UTF_8) + ".trigger");
    }

    /** The trigger of that id and group as the viewer sees it, or null. */
    public TriggerDetails get(String id, String group, String viewer, boolean admin) {
        return id == null || group == null || !Files.exists(file(id, group)) ? null : load(file(id, group), viewer, admin);
    }

    public TriggerDetails schedule(String user, boolean admin, String uri, Map<String, String> params, Trigger trigger) {
        TriggerDetails existing = get(trigger.id, trigger.group, user, admin);
        if (existing != null && trigger.onDuplicate == TriggerBuilder.OnDuplicateBehavior.IGNORE) {
            return existing;
        }
        Properties p = new Properties();
        p.setProperty("id", trigger.id);
        p.setProperty("group", trigger.group);
        p.setProperty("start", Long.toString(trigger.startTime.getTime()));
        p.setProperty("repeat", Integer.toString(trigger.repeatCount));
        p.setProperty("persistent", Boolean.toString(trigger.persistent));
        p.setProperty("uri", uri);
        p.setProperty("user", user);
        params.forEach((k, v) -> p.setProperty(PARAM + k, v));
        save(file(trigger.id, trigger.group), p);
        return load(file(trigger.id, trigger.group), user, admin);
    }

    /** Runs every trigger due now, earliest first: each with its result. */
    public Map<TriggerDetails, Element> runDue(Host host) {
        Map<TriggerDetails, Element> results = new LinkedHashMap<>();
        List<TriggerDetails> due;
        try (Stream<Path> files = Files.exists(dir) ? Files.find(dir, 2, (f, a) -> f.toString().endsWith(".trigger")) : Stream.empty()) {
            due = files.map(f -> load(f, null, true)).filter(t -> !t.getStartTime().after(new Date()))
                    .sorted(Comparator.comparing(TriggerDetails::getStartTime)).collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (TriggerDetails t : due) {
            Properties p = read(t.file);
            if (t.repeatCount > 0) {
                p.setProperty("repeat", Integer.toString(t.repeatCount - 1));
                save(t.file, p);
            } else {
                try {
                    Files.delete(t.file);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            Map<String, String> params = new HashMap<>(t.params);
            params.put("EF_TRIGGER_ID", t.id);
            params.put("EF_TRIGGER_GROUP", t.group);
            params.put("EF_SCHEDULED_REQUEST", "true");
            results.put(t, host.execute(t.user, t.uri, params));
        }
        return results;
    }

    private static TriggerDetails load(Path file, String viewer, boolean admin) {
        Properties p = read(file);
        Map<String, String> params = new HashMap<>();
        p.stringPropertyNames().stream().filter(k -> k.startsWith(PARAM)).forEach(k -> params.put(k.substring(PARAM.length()), p.getProperty(k)));
        Trigger trigger = new Trigger(p.getProperty("id"), p.getProperty("group"), new Date(Long.parseLong(p.getProperty("start"))),
                Integer.parseInt(p.getProperty("repeat")), Boolean.parseBoolean(p.getProperty("persistent")), null);
        return new TriggerDetails(file, trigger, p.getProperty("uri"), p.getProperty("user"), params,
                admin || p.getProperty("user").equals(viewer));
    }

    private static Properties read(Path file) {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(file)) {
            p.load(r);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return p;
    }

    private static void save(Path file, Properties p) {
        try {
            Files.createDirectories(file.getParent());
            try (Writer w = Files.newBufferedWriter(file)) {
                p.store(w, "trigger");
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
