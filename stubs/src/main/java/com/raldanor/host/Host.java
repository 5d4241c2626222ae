/*
 * Stand-in for the portal server itself (not part of this project): settings from one EF_ROOT folder, spoolers as
 * folders, services from one registry file, session maps in files per user. It makes the ScriptletEnvironment of a
 * request and runs scriptlets and services on this machine.
 *
 * $EF_ROOT/conf/ef.conf                  settings (Java properties; ${NAME} expands settings, system properties, env)
 * $EF_ROOT/plugins/NAME/conf/*.efconf    plug-in settings, read after ef.conf
 * $EF_ROOT/conf/services.registry        one service a line: URI scriptlet CLASS[.METHOD] [ARGS...]  or  URI shell COMMAND;
 *                                        "URI acl:NAME ..." lets only the users that ACL authorizes run it
 * Runtime data goes to the folders of the settings EF_REPOSITORY_DIR (also the system property ef.repository.dir),
 * EF_SPOOLER_ROOT and EF_SESSION_DIR, by default under $EF_ROOT/var.
 * Triggers (com.raldanor.scheduler) are kept under EF_TRIGGER_DIR (default var/triggers). A service call with
 * EF_EXPORT_SPOOLER_METADATA=URI gets that spooler's metadata as parameters (its own parameters win), and with
 * EF_SPOOLER_URI runs in that spooler (EF_SPOOLER). Registry kind "spooler TYPE" makes a spooler of that type for the
 * caller and answers its ef:spooler.
 */
package com.raldanor.host;

import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.strategy.scriptlet.Configuration;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.strategy.scriptlet.ServiceDetails;
import com.raldanor.common.environment.RaldaNorContext;
import com.raldanor.common.license.LicenseManager;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.DocParser;
import com.raldanor.repository.SpoolerDetails;
import com.raldanor.scheduler.Scheduler;
import com.raldanor.server.RaldaNorSessionManager;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public final class Host {

    public static final String NS = "http://www.raldanor.com/2000/RaldaNor";
    public static final String GRID_NS = "http://www.raldanor.com/2000/GRID";
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)}");

    private final Path root;
    private final Properties conf = new Properties();

    public Host(Path efRoot) {
        root = efRoot.toAbsolutePath().normalize();
        List<Path> files = new ArrayList<>(List.of(root.resolve("conf/ef.conf")));
        try (Stream<Path> plugins = Files.exists(root.resolve("plugins")) ? Files.list(root.resolve("plugins")) : Stream.empty()) {
            for (Path plugin : plugins.sorted().collect(Collectors.toList())) {
                try (Stream<Path> confs = Files.exists(plugin.resolve("conf")) ? Files.list(plugin.resolve("conf")) : Stream.empty()) {
                    confs.filter(p -> p.toString().endsWith(".efconf")).sorted().forEach(files::add);
                }
            }
            for (Path file : files) {
                if (Files.exists(file)) {
                    try (Reader r = Files.newBufferedReader(file)) {
                        conf.load(r);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        conf.setProperty("EF_ROOT", root.toString());
        for (String name : conf.stringPropertyNames()) {
            conf.setProperty(name, expand(conf.getProperty(name), name));
        }
        System.setProperty("ef.repository.dir", setting("EF_REPOSITORY_DIR", "var/repository").toString());
        Utils.register(RaldaNorContext.class, RaldaNorContext::new);
        Utils.register(LicenseManager.class, () -> Licensing.create(Utils.locate(RaldaNorContext.class).isRunningOnEc2()));
        Utils.register(Host.class, () -> this);
        Utils.register(RaldaNorSessionManager.class, () -> new RaldaNorSessionManager(this));
    }

    /** The host of the EF_ROOT folder named by the system property or environment variable EF_ROOT. */
    public static Host fromEnvironment() {
        return new Host(Paths.get(Utils.getProperty("EF_ROOT", "ef-root")));
    }

    /** The value with ${NAME} replaced by the setting, system property or environment variable NAME. */
    public String expand(String value) {
        return expand(value, null);
    }

    private String expand(String value, String self) {
        Matcher m = VARIABLE.matcher(value);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String name = m.group(1);
            String v = !name.equals(self) && conf.containsKey(name) ? expand(conf.getProperty(name), name) : Utils.getProperty(name, "");
            m.appendReplacement(out, Matcher.quoteReplacement(v));
        }
        return m.appendTail(out).toString();
    }

    /** A folder setting, relative to EF_ROOT unless absolute. */
    private Path setting(String name, String defaultPath) {
        return root.resolve(conf.getProperty(name, defaultPath)).normalize();
    }

    public Path root() {
        return root;
    }

    public Configuration configuration() {
        return new Configuration(conf);
    }

    public boolean isAdmin(String user) {
        return Arrays.asList(conf.getProperty("EF_ADMIN_USERS", "").split("[,\\s]+")).contains(user);
    }

    /** The environment of one request: the settings (less the Configuration ones), EF_USER and the parameters. */
    public ScriptletEnvironment environment(String user, Map<String, ?> parameters) {
        Properties env = new Properties();
        conf.forEach(env::put);
        for (Configuration.Setting s : Configuration.Setting.values()) {
            env.remove(s.name());
        }
        env.setProperty("EF_USER", user);
        parameters.forEach((k, v) -> env.setProperty(k, v == null ? "" : v.toString()));
        sessionMap(user);
        return new ScriptletEnvironment(this, user, env);
    }

    // ---- spoolers

    private Path spoolerRoot() {
        return setting("EF_SPOOLER_ROOT", "var/spoolers");
    }

    public SpoolerDetails newSpooler(String owner, String type) {
        Path dir = spoolerRoot().resolve(owner).resolve(type + "-" + UUID.randomUUID());
        return SpoolerDetails.create(dir, owner, type, conf.getProperty("EF_SPOOLER_TTL", "7d"));
    }

    /** The spooler of that uri (under the spooler root, not expired), else null. */
    public SpoolerDetails spooler(String uri, String viewer) {
        if (uri == null || !uri.startsWith("spooler://")) {
            return null;
        }
        Path dir = Paths.get(uri.substring("spooler://".length())).toAbsolutePath().normalize();
        if (!dir.startsWith(spoolerRoot()) || !Files.exists(dir.resolve(SpoolerDetails.FILE))) {
            return null;
        }
        SpoolerDetails spooler = new SpoolerDetails(dir, viewer);
        return expire(spooler) ? null : spooler;
    }

    /** Every live spooler; expired ones are deleted on the way. */
    public List<SpoolerDetails> spoolers(String viewer) {
        if (!Files.exists(spoolerRoot())) {
            return new ArrayList<>();
        }
        try (Stream<Path> files = Files.find(spoolerRoot(), 3, (p, a) -> p.getFileName().toString().equals(SpoolerDetails.FILE))) {
            return files.sorted().map(f -> new SpoolerDetails(f.getParent(), viewer)).filter(s -> !expire(s))
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private boolean expire(SpoolerDetails spooler) {
        if (!spooler.isExpired(System.currentTimeMillis())) {
            return false;
        }
        try (Stream<Path> files = Files.walk(Paths.get(spooler.getPath()))) {
            for (Path p : files.sorted((a, b) -> b.compareTo(a)).collect(Collectors.toList())) {
                Files.delete(p);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return true;
    }

    public Scheduler scheduler() {
        return new Scheduler(setting("EF_TRIGGER_DIR", "var/triggers"));
    }

    // ---- sessions

    private Path sessionFile(String user) {
        return setting("EF_SESSION_DIR", "var/sessions").resolve(user + ".session");
    }

    /** The user's session map, kept in a file: opening it logs the user in. */
    public Map<String, Object> sessionMap(String user) {
        return new SessionMap(sessionFile(user));
    }

    public Set<String> loggedUsers() {
        Path dir = sessionFile("x").getParent();
        try (Stream<Path> files = Files.exists(dir) ? Files.list(dir) : Stream.empty()) {
            return files.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".session"))
                    .map(n -> n.substring(0, n.length() - ".session".length())).collect(Collectors.toCollection(TreeSet::new));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Logs the user out: the session map is dropped. */
    public void logout(String user) {
        try {
            Files.deleteIfExists(sessionFile(user));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static final class SessionMap extends HashMap<String, Object> {
        private final transient Path file;

        SessionMap(Path file) {
            this.file = file;
            Properties p = new Properties();
            try {
                if (Files.exists(file)) {
                    try (Reader r = Files.newBufferedReader(file)) {
                        p.load(r);
                    }
                }
                p.forEach((k, v) -> super.put((String) k, v));
                save();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        private void save() throws IOException {
            Properties p = new Properties();
            forEach((k, v) -> p.setProperty(k, String.valueOf(v)));
            Files.createDirectories(file.getParent());
            try (Writer w = Files.newBufferedWriter(file)) {
                p.store(w, "session");
            }
        }

        /** A null value removes the key. */
        @Override
        public Object put(String key, Object value) {
            Object old = value == null ? super.remove(key) : super.put(key, value);
            try {
                save();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return old;
        }

        @Override
        public Object remove(Object key) {
            return put((String) key, null);
        }
    }

    // ---- scriptlets

    /**
     * A scriptlet call: CLASS[.METHOD] (default method run), then --new VALUE (constructor arguments after the
     * ScriptletEnvironment), --arg VALUE (method arguments) and NAME=VALUE (more request parameters). A value
     * "acl:NAME" is the user's authorization for that ACL, "${NAME}" a request parameter or setting.
     */
    public static final class Call {
        final List<String> ctorArgs = new ArrayList<>(), args = new ArrayList<>();
        public final Map<String, String> parameters = new LinkedHashMap<>();
        final String name;

        public Call(List<String> tokens) {
            name = tokens.get(0);
            for (int i = 1; i < tokens.size(); i++) {
                String token = tokens.get(i);
                if ((token.equals("--new") || token.equals("--arg")) && i + 1 < tokens.size()) {
                    (token.equals("--new") ? ctorArgs : args).add(tokens.get(++i));
                } else if (token.indexOf('=') > 0) {
                    parameters.put(token.substring(0, token.indexOf('=')), token.substring(token.indexOf('=') + 1));
                } else {
                    throw new IllegalArgumentException("Unexpected argument: " + token);
                }
            }
        }
    }

    /** Creates the scriptlet with its (ScriptletEnvironment[, ...]) constructor and calls the method. */
    public Object run(ScriptletEnvironment env, Call call) throws Exception {
        String methodName = "run";
        Class<?> type;
        try {
            type = Class.forName(call.name);
        } catch (ClassNotFoundException e) {
            type = Class.forName(call.name.substring(0, Math.max(call.name.lastIndexOf('.'), 0)));
            methodName = call.name.substring(call.name.lastIndexOf('.') + 1);
        }
        List<String> ctorArgs = new ArrayList<>(call.ctorArgs);
        ctorArgs.add(0, null);
        Constructor<?> ctor = (Constructor<?>) find(type.getConstructors(), null, ctorArgs.size(), type);
        Object[] values = convert(env, ctor, ctorArgs);
        values[0] = env;
        Method method = (Method) find(type.getMethods(), methodName, call.args.size(), type);
        try {
            return method.invoke(ctor.newInstance(values), convert(env, method, call.args));
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Exception) {
                throw (Exception) e.getCause();
            }
            throw (Error) e.getCause();
        }
    }

    private static Executable find(Executable[] candidates, String name, int count, Class<?> type) {
        for (Executable e : candidates) {
            if ((name == null || e.getName().equals(name)) && e.getParameterCount() == count
                    && (name != null || e.getParameterTypes()[0] == ScriptletEnvironment.class)) {
                return e;
            }
        }
        throw new IllegalArgumentException("No public " + (name == null ? "constructor(ScriptletEnvironment" : name + "(")
                + (count > (name == null ? 1 : 0) ? ", " + count + " argument(s)" : "") + ") in " + type.getName());
    }

    private Object[] convert(ScriptletEnvironment env, Executable target, List<String> args) {
        Object[] values = new Object[args.size()];
        Class<?>[] types = target.getParameterTypes();
        for (int i = 0; i < values.length; i++) {
            String v = args.get(i);
            if (v == null) {
                continue;
            }
            v = v.startsWith("acl:") ? String.valueOf(env.checkAuthorization(env.getEnvironment().getProperty("EF_USER"),
                    v.substring(4), ScriptletEnvironment.AclAction.read)) : v;
            Matcher m = VARIABLE.matcher(v);
            StringBuilder out = new StringBuilder();
            while (m.find()) {
                m.appendReplacement(out, Matcher.quoteReplacement(env.getEnvironment().getProperty(m.group(1), "")));
            }
            v = m.appendTail(out).toString();
            Class<?> t = types[i];
            values[i] = t == boolean.class || t == Boolean.class ? Boolean.valueOf(v)
                    : t == int.class || t == Integer.class ? Integer.valueOf(v)
                    : t == long.class || t == Long.class ? (Object) Long.valueOf(v) : v;
        }
        return values;
    }

    // ---- services

    /** The registry entry of that uri, or null. */
    public ServiceDetails service(String uri) {
        Path registry = root.resolve("conf/services.registry");
        try {
            for (String line : Files.exists(registry) ? Files.readAllLines(registry) : List.<String>of()) {
                String[] parts = line.trim().split("\\s+", 3);
                String acl = parts.length == 3 && parts[1].startsWith("acl:") ? parts[1].substring(4) : null;
                if (acl != null) {
                    parts = (parts[0] + " " + parts[2]).split("\\s+", 3);
                }
                if (!line.trim().startsWith("#") && parts.length == 3 && parts[0].equals(uri)) {
                    return new ServiceDetails(parts[0], parts[1], parts[2]).withAcl(acl);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return null;
    }

    /** Every entry of the registry, in its order. */
    public List<ServiceDetails> services() {
        Path registry = root.resolve("conf/services.registry");
        List<ServiceDetails> services = new ArrayList<>();
        try {
            for (String line : Files.exists(registry) ? Files.readAllLines(registry) : List.<String>of()) {
                String[] parts = line.trim().split("\\s+");
                if (!line.trim().startsWith("#") && parts.length >= 3 && service(parts[0]) != null && services.stream().noneMatch(s -> s.getUri().equals(parts[0]))) {
                    services.add(service(parts[0]));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return services;
    }

    /** Runs a registered service: an ef:result holding its output (XML, or text in ef:output) or an ef:error. */
    public Element execute(String user, String uri, Map<String, ?> parameters) {
        Document doc = new DocParser().newDocument();
        Element result = doc.createElementNS(NS, "ef:result");
        doc.appendChild(result);
        ServiceDetails service = service(uri);
        parameters = exportSpooler(user, parameters);
        try {
            if (service == null) {
                throw new EFErrorException("Service not found", "No service " + uri + " in the services registry");
            } else if (service.getAcl() != null && !isAdmin(user)) {
                throw new UnauthorizedOperationException("User " + user + " is not authorized by ACL " + service.getAcl() + " to run " + uri);
            } else if (service.getKind().equals("scriptlet")) {
                Call call = new Call(Arrays.asList(service.getSpec().split("\\s+")));
                Map<String, Object> params = new LinkedHashMap<>(parameters);
                params.putAll(call.parameters);
                append(result, run(environment(user, params), call));
            } else if (service.getKind().equals("shell")) {
                shell(result, environment(user, parameters), service.getSpec());
            } else if (service.getKind().equals("spooler")) {
                append(result, newSpooler(user, service.getSpec().trim()).toNode());
            } else {
                throw new EFErrorException("Service error", "Unknown service kind " + service.getKind());
            }
        } catch (Exception e) {
            result.appendChild(error(doc, e, null));
        }
        return result;
    }

    /** The parameters over the metadata of the spooler EF_EXPORT_SPOOLER_METADATA, with EF_SPOOLER for EF_SPOOLER_URI. */
    private Map<String, ?> exportSpooler(String user, Map<String, ?> parameters) {
        Map<String, Object> params = new LinkedHashMap<>();
        SpoolerDetails exported = spooler(Objects.toString(parameters.get("EF_EXPORT_SPOOLER_METADATA"), null), user);
        SpoolerDetails reused = spooler(Objects.toString(parameters.get("EF_SPOOLER_URI"), null), user);
        if (exported != null) {
            params.putAll(exported.getAllMetadata());
        }
        if (reused != null) {
            params.put("EF_SPOOLER", reused.getPath());
        }
        params.putAll(parameters);
        return params;
    }

    /** Whether the registry has services of that agent: //AGENT/..., the name of its service description file. */
    public boolean hasAgent(String agent) {
        Path registry = root.resolve("conf/services.registry");
        try {
            return Files.exists(registry) && Files.readAllLines(registry).stream().anyMatch(l -> l.trim().startsWith("//" + agent + "/"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void shell(Element result, ScriptletEnvironment env, String command) throws Exception {
        ProcessBuilder pb = new ProcessBuilder("bash", "-c", command);
        env.getEnvironment().forEach((k, v) -> pb.environment().put((String) k, (String) v));
        String spooler = env.getEnvironment().getProperty("EF_SPOOLER");
        pb.directory((spooler != null ? Paths.get(spooler) : root).toFile());
        Path err = Files.createTempFile("service", ".err");
        try {
            Process p = pb.redirectError(err.toFile()).start();
            p.getOutputStream().close();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            int status = p.waitFor();
            if (status != 0) {
                String message = Files.readString(err).trim();
                result.appendChild(error(result.getOwnerDocument(), new EFErrorException("Service failed",
                        message.isEmpty() ? "Exit status " + status : message), command));
            } else {
                append(result, out);
            }
        } finally {
            Files.delete(err);
        }
    }

    /**
     * The elements of XML text, parsed as the portal's result document would, where its prefixes ef (RaldaNor) and
     * grid (GRID) are bound; null when the text is not XML elements.
     */
    public static List<Element> elements(String text) {
        String body = text.trim();
        if (!body.startsWith("<")) {
            return null;
        }
        body = body.replaceFirst("^<\\?xml[^>]*\\?>", "");
        List<Element> elements = new ArrayList<>();
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Element fragment = f.newDocumentBuilder().parse(new InputSource(new StringReader("<ef:fragment xmlns:ef=\"" + NS
                    + "\" xmlns:grid=\"" + GRID_NS + "\">" + body + "</ef:fragment>"))).getDocumentElement();
            for (Node child = fragment.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child instanceof Element) {
                    elements.add((Element) child);
                } else if (child.getNodeType() == Node.TEXT_NODE && !child.getTextContent().isBlank()) {
                    return null;
                }
            }
        } catch (Exception e) {
            return null;
        }
        return elements;
    }

    /** Puts a result under ef:result: a node as is, the elements of XML text, other text in ef:output. */
    private static void append(Element result, Object output) {
        Document doc = result.getOwnerDocument();
        if (output instanceof Document) {
            output = ((Document) output).getDocumentElement();
        }
        List<Element> elements = output instanceof String ? elements((String) output) : null;
        if (elements != null) {
            elements.forEach(e -> result.appendChild(doc.importNode(e, true)));
        } else if (output instanceof Node) {
            result.appendChild(doc.importNode((Node) output, true));
        } else if (output != null) {
            Element text = doc.createElementNS(NS, "ef:output");
            text.setTextContent(output.toString());
            result.appendChild(text);
        }
    }

    /** ef:error with ef:title, ef:message, ef:secondary-message and ef:command, as the portal reports a failure. */
    public static Element error(Document doc, Exception e, String command) {
        Element error = doc.createElementNS(NS, "ef:error");
        boolean ef = e instanceof EFErrorException;
        String[][] parts = {{"ef:title", ef ? ((EFErrorException) e).getTitle() : e.getClass().getSimpleName()},
            {"ef:message", e.getMessage() == null ? e.toString() : e.getMessage()},
            {"ef:secondary-message", ef ? ((EFErrorException) e).getSecondaryMessage() : null}, {"ef:command", command}};
        for (String[] part : parts) {
            if (part[1] != null) {
                Element child = doc.createElementNS(NS, part[0]);
                child.setTextContent(part[1]);
                error.appendChild(child);
            }
        }
        return error;
    }
}
