/*
 * Stand-in for the DCV session-manager REST server (outside this project) that the dcvsm plug-in's client calls.
 * Sessions live in memory on this machine's one server; the API is under /v1 on loopback over plain HTTP, behind the
 * bearer tokens of TokenServer (started beside it, on its own port). Sessions go CREATING -> READY and, once
 * deleted, DELETING -> DELETED after --ready-after milliseconds. Screenshots are PNGs drawn with java.awt (stubs/bin/sm-server runs it headless).
 *   POST /v1/sessions                 [CreateSessionRequestData]            -> CreateSessionsResponse
 *   POST /v1/sessions/describe        {SessionIds} (none: all)               -> {Sessions}
 *   POST /v1/sessions/delete          [{SessionId, Owner}]                   -> DeleteSessionsResponse
 *   POST /v1/sessions/screenshots     [{SessionId}]                          -> GetSessionScreenshotsResponse
 *   PUT  /v1/sessions/permissions     [{SessionId, Owner, PermissionsFile}]  -> UpdateSessionPermissionsResponse
 *   GET  /v1/sessions/{id}/connection?user=USER                              -> {Session, ConnectionToken}
 *   POST /v1/servers/describe         {ServerIds} (none: all)                -> {Servers}
 * Run by stubs/bin/sm-server: main --clients FILE [--port 8443] [--auth-port 8444] [--ready-after 2000]; the clients
 * the token server knows are the DCVSM_CLUSTER_<id>_AUTH_ID / _AUTH_PASSWORD pairs of FILE.
 */
package com.raldanor.stubs.dcvsm;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import io.swagger.client.model.CpuInfo;
import io.swagger.client.model.CpuLoadAverage;
import io.swagger.client.model.CreateSessionRequestData;
import io.swagger.client.model.CreateSessionsResponse;
import io.swagger.client.model.DeleteSessionRequestData;
import io.swagger.client.model.DeleteSessionSuccessfulResponse;
import io.swagger.client.model.DeleteSessionUnsuccessfulResponse;
import io.swagger.client.model.DeleteSessionsResponse;
import io.swagger.client.model.DescribeServersRequestData;
import io.swagger.client.model.DescribeServersResponse;
import io.swagger.client.model.DescribeSessionsRequestData;
import io.swagger.client.model.DescribeSessionsResponse;
import io.swagger.client.model.GetSessionConnectionDataResponse;
import io.swagger.client.model.GetSessionScreenshotRequestData;
import io.swagger.client.model.GetSessionScreenshotSuccessfulResponse;
import io.swagger.client.model.GetSessionScreenshotUnsuccessfulResponse;
import io.swagger.client.model.GetSessionScreenshotsResponse;
import io.swagger.client.model.Host;
import io.swagger.client.model.KeyValuePair;
import io.swagger.client.model.Memory;
import io.swagger.client.model.Os;
import io.swagger.client.model.Server;
import io.swagger.client.model.Session;
import io.swagger.client.model.Swap;
import io.swagger.client.model.UnsuccessfulCreateSessionRequestData;
import io.swagger.client.model.UpdateSessionPermissionsRequestData;
import io.swagger.client.model.UpdateSessionPermissionsResponse;
import io.swagger.client.model.UpdateSessionPermissionsSuccessfulResponse;
import io.swagger.client.model.UpdateSessionPermissionsUnsuccessfulResponse;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Keeps every session and this machine's single server record in memory, and takes one lock on
 * this object for each request and each delayed state change, so they run one at a time. The
 * server's counts, memory and load are re-read from the local machine before each call, and its
 * tags come only from the OS family.
 */
public final class SessionManagerServer implements HttpHandler {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping()
            .registerTypeAdapter(OffsetDateTime.class, new TypeAdapter<OffsetDateTime>() {
                @Override
                public void write(JsonWriter out, OffsetDateTime value) throws IOException {
                    out.value(value.toString());
                }

                @Override
                public OffsetDateTime read(JsonReader in) throws IOException {
                    return OffsetDateTime.parse(in.nextString());
                }
            }.nullSafe())
            .create();

    private static final Pattern CLAUSE = Pattern.compile("\\s*([\\w:.-]+)\\s*=\\s*'([^']*)'\\s*");
    private static final Pattern CONNECTION = Pattern.compile("/v1/sessions/([^/]+)/connection");

    private final TokenServer tokenServer;
    private final long transitionMillis;
    private final Server server;
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    /** Users a session's permissions file lets connect (with an "allow" line); the owner until a file is set. */
    private final Map<String, Set<String>> allowed = new HashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "session-states");
        thread.setDaemon(true);
        return thread;
    });
    private final SecureRandom random = new SecureRandom();

    SessionManagerServer(TokenServer tokenServer, long transitionMillis, int port) {
        this.tokenServer = tokenServer;
        this.transitionMillis = transitionMillis;
        this.server = localServer(port);
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        Properties clusters = new Properties();
        try (InputStream in = Files.newInputStream(Paths.get(options.get("clients")))) {
            clusters.load(in);
        }
        Map<String, String> clients = new HashMap<>();
        for (String key : clusters.stringPropertyNames()) {
            if (key.startsWith("DCVSM_CLUSTER_") && key.endsWith("_AUTH_ID")) {
                clients.put(clusters.getProperty(key), clusters.getProperty(key.replaceFirst("_AUTH_ID$", "_AUTH_PASSWORD")));
            }
        }
        TokenServer tokenServer = new TokenServer(clients);
        int port = Integer.parseInt(options.getOrDefault("port", "8443"));
        int authPort = Integer.parseInt(options.getOrDefault("auth-port", "8444"));
        HttpServer auth = HttpServer.create(new InetSocketAddress("127.0.0.1", authPort), 0);
        auth.createContext("/oauth2/token", tokenServer);
        HttpServer sm = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        sm.createContext("/v1/", new SessionManagerServer(tokenServer, Long.parseLong(options.getOrDefault("ready-after", "2000")), port));
        auth.setExecutor(Executors.newFixedThreadPool(2));
        sm.setExecutor(Executors.newFixedThreadPool(4));
        auth.start();
        sm.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            sm.stop(0);
            auth.stop(0);
        }));
        System.err.printf("session manager on http://127.0.0.1:%d/v1, token server on http://127.0.0.1:%d/oauth2/token, %d client(s)%n",
                port, authPort, clients.size());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !authorization.startsWith("Bearer ") || !tokenServer.isValid(authorization.substring(7).trim())) {
                send(exchange, 401, error("The bearer token is missing, unknown or expired"));
                return;
            }
            String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher connection = CONNECTION.matcher(exchange.getRequestURI().getPath());
            synchronized (this) {
                refreshServer();
                if ("GET".equals(exchange.getRequestMethod()) && connection.matches()) {
                    connect(exchange, connection.group(1), TokenServer.form(exchange.getRequestURI().getRawQuery()).get("user"));
                    return;
                }
                Object answer;
                switch (route) {
                    case "POST /v1/sessions":
                        answer = create(parse(body, new TypeToken<List<CreateSessionRequestData>>() { }.getType()));
                        break;
                    case "POST /v1/sessions/describe":
                        answer = describe(parse(body, DescribeSessionsRequestData.class));
                        break;
                    case "POST /v1/sessions/delete":
                        answer = delete(parse(body, new TypeToken<List<DeleteSessionRequestData>>() { }.getType()));
                        break;
                    case "POST /v1/sessions/screenshots":
                        answer = screenshots(parse(body, new TypeToken<List<GetSessionScreenshotRequestData>>() { }.getType()));
                        break;
                    case "PUT /v1/sessions/permissions":
                        answer = permissions(parse(body, new TypeToken<List<UpdateSessionPermissionsRequestData>>() { }.getType()));
                        break;
                    case "POST /v1/servers/describe":
                        DescribeServersRequestData servers = parse(body, DescribeServersRequestData.class);
                        boolean all = servers.getServerIds() == null || servers.getServerIds().isEmpty();
                        answer = new DescribeServersResponse().servers(all || servers.getServerIds().contains(server.getId())
                                ? List.of(server) : List.of());
                        break;
                    default:
                        send(exchange, 404, error("No such resource: " + route));
                        return;
                }
                send(exchange, 200, GSON.toJson(answer));
            }
        } catch (JsonParseException | IllegalArgumentException e) {
            send(exchange, 400, error("Malformed request: " + e.getMessage()));
        } catch (RuntimeException e) {
            send(exchange, 500, error(e.toString()));
        } finally {
            exchange.close();
        }
    }

    private CreateSessionsResponse create(List<CreateSessionRequestData> requests) {
        CreateSessionsResponse response = new CreateSessionsResponse().requestId(UUID.randomUUID().toString());
        for (CreateSessionRequestData request : requests) {
            String type = request.getType() == null || request.getType().isBlank() ? "Virtual"
                    : "console".equalsIgnoreCase(request.getType()) ? "Console" : "virtual".equalsIgnoreCase(request.getType()) ? "Virtual" : null;
            String refusal = request.getOwner() == null || request.getOwner().isBlank() ? "The owner is required"
                    : type == null ? "Invalid session type " + request.getType()
                    : "Console".equals(type) && count("Console") > 0 ? "The server already hosts a console session"
                    : !satisfies(request.getRequirements()) ? "No server satisfies the requirements: " + request.getRequirements()
                    : null;
            if (refusal != null) {
                response.addUnsuccessfulListItem(new UnsuccessfulCreateSessionRequestData().createSessionRequestData(request).failureReason(refusal));
                continue;
            }
            Session session = new Session().id(UUID.randomUUID().toString()).name(request.getName()).owner(request.getOwner())
                    .type(type).state("CREATING").server(server).numOfConnections(0L).creationTime(OffsetDateTime.now())
                    .storageRoot(request.getStorageRoot() == null || request.getStorageRoot().isBlank() ? null : request.getStorageRoot())
                    .maxConcurrentClients(request.getMaxConcurrentClients());
            sessions.put(session.getId(), session);
            allowed.put(session.getId(), Set.of(request.getOwner()));
            later(session, "CREATING", "READY");
            response.addSuccessfulListItem(session);
        }
        refreshServer();
        return response;
    }

    /**
     * Only SessionIds is read here. Filters, a page token and a page size in the request are
     * ignored, and all matches come back in one response with no next token, whereas the real
     * describe call filters and pages its results.
     */
    private DescribeSessionsResponse describe(DescribeSessionsRequestData request) {
        List<Session> found = new ArrayList<>();
        if (request.getSessionIds() == null || request.getSessionIds().isEmpty()) {
            found.addAll(sessions.values());
        } else {
            request.getSessionIds().stream().map(sessions::get).filter(s -> s != null).forEach(found::add);
        }
        return new DescribeSessionsResponse().sessions(found);
    }

    private DeleteSessionsResponse delete(List<DeleteSessionRequestData> requests) {
        DeleteSessionsResponse response = new DeleteSessionsResponse().requestId(UUID.randomUUID().toString());
        for (DeleteSessionRequestData request : requests) {
            Session session = sessions.get(request.getSessionId());
            String refusal = ownerRefusal(session, request.getOwner());
            if (refusal == null && ("DELETING".equals(session.getState()) || "DELETED".equals(session.getState()))) {
                refusal = "The session is already " + session.getState();
            }
            if (refusal != null) {
                response.addUnsuccessfulListItem(new DeleteSessionUnsuccessfulResponse().sessionId(request.getSessionId()).failureReason(refusal));
                continue;
            }
            session.state("DELETING");
            later(session, "DELETING", "DELETED");
            response.addSuccessfulListItem(new DeleteSessionSuccessfulResponse().sessionId(session.getId()));
        }
        refreshServer();
        return response;
    }

    private GetSessionScreenshotsResponse screenshots(List<GetSessionScreenshotRequestData> requests) {
        GetSessionScreenshotsResponse response = new GetSessionScreenshotsResponse().requestId(UUID.randomUUID().toString());
        for (GetSessionScreenshotRequestData request : requests) {
            Session session = sessions.get(request.getSessionId());
            if (session == null || !"READY".equals(session.getState())) {
                response.addUnsuccessfulListItem(new GetSessionScreenshotUnsuccessfulResponse().sessionId(request.getSessionId())
                        .failureReason(session == null ? "The session does not exist" : "The session is " + session.getState()));
            } else {
                response.addSuccessfulListItem(new GetSessionScreenshotSuccessfulResponse().sessionId(session.getId())
                        .format("png").data(render(session)));
            }
        }
        return response;
    }

    /** Keeps the users with an "allow" line of each new permissions file ("%owner%" is the owner). */
    private UpdateSessionPermissionsResponse permissions(List<UpdateSessionPermissionsRequestData> requests) {
        List<UpdateSessionPermissionsSuccessfulResponse> done = new ArrayList<>();
        List<UpdateSessionPermissionsUnsuccessfulResponse> refused = new ArrayList<>();
        for (UpdateSessionPermissionsRequestData request : requests) {
            Session session = sessions.get(request.getSessionId());
            String refusal = ownerRefusal(session, request.getOwner());
            String file = refusal == null ? decode(request.getPermissionsFile()) : null;
            if (refusal == null && file == null) {
                refusal = "The permissions file is missing or not base64";
            }
            if (refusal != null) {
                refused.add(new UpdateSessionPermissionsUnsuccessfulResponse().sessionId(request.getSessionId()).failureReason(refusal));
                continue;
            }
            Set<String> users = new HashSet<>();
            // Only lines whose second word is "allow" count, and only their first word is kept.
            // Deny lines, groups, section headers and the features named after "allow" are
            // ignored, so a real permissions file that denies or grants single features gives a
            // broader or narrower set of users here than the real service would.
            for (String line : file.split("\\R")) {
                String[] words = line.trim().split("\\s+");
                if (words.length >= 3 && "allow".equals(words[1])) {
                    users.add("%owner%".equals(words[0]) ? session.getOwner() : words[0]);
                }
            }
            allowed.put(session.getId(), users);
            done.add(new UpdateSessionPermissionsSuccessfulResponse().sessionId(session.getId()));
        }
        return new UpdateSessionPermissionsResponse().requestId(UUID.randomUUID().toString()).successfulList(done).unsuccessfulList(refused);
    }

    private void connect(HttpExchange exchange, String sessionId, String user) throws IOException {
        Session session = sessions.get(URLDecoder.decode(sessionId, StandardCharsets.UTF_8));
        if (session == null) {
            send(exchange, 404, error("The session does not exist"));
        } else if (user == null || user.isBlank()) {
            send(exchange, 400, error("The user is required"));
        } else if (!"READY".equals(session.getState())) {
            send(exchange, 409, error("The session is " + session.getState()));
        } else if (!allowed.get(session.getId()).contains(user)) {
            send(exchange, 403, error("User " + user + " may not connect to the session"));
        } else {
            // The token is 24 random bytes that are neither stored nor checked anywhere in this
            // server, so a display server cannot validate it as it would a real connection token.
            byte[] bytes = new byte[24];
            random.nextBytes(bytes);
            send(exchange, 200, GSON.toJson(new GetSessionConnectionDataResponse().session(session)
                    .connectionToken(Base64.getUrlEncoder().withoutPadding().encodeToString(bytes))));
        }
    }

    private static String decode(String base64) {
        try {
            return base64 == null ? null : new String(Base64.getDecoder().decode(base64.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String ownerRefusal(Session session, String owner) {
        return session == null ? "The session does not exist"
                : !session.getOwner().equals(owner) ? "The session is owned by another user" : null;
    }

    /** Moves the session from one state to the next after the transition time, unless it left that state. */
    private void later(Session session, String from, String to) {
        timer.schedule(() -> {
            synchronized (this) {
                if (from.equals(session.getState())) {
                    session.state(to);
                    refreshServer();
                }
            }
        }, transitionMillis, TimeUnit.MILLISECONDS);
    }

    /** Requirements are "key = 'value'" clauses joined by "and", each matching one of the server's tags. */
    private boolean satisfies(String requirements) {
        if (requirements == null || requirements.isBlank()) {
            return true;
        }
        // Only clauses of the form key = 'value' joined by "and" are understood, and each must
        // equal one of the server's tags exactly. Any other operator, an "or", or a reference to a
        // server property makes the whole requirement unmet, even where the real requirements
        // language would accept it.
        for (String clause : requirements.trim().split("(?i)\\s+and\\s+")) {
            Matcher m = CLAUSE.matcher(clause);
            if (!m.matches() || server.getTags().stream().noneMatch(t -> t.getKey().equals(m.group(1)) && t.getValue().equals(m.group(2)))) {
                return false;
            }
        }
        return true;
    }

    private int count(String type) {
        return (int) sessions.values().stream().filter(s -> type.equals(s.getType()) && !"DELETED".equals(s.getState())).count();
    }

    /** Session counts, memory and load of this machine now. */
    private void refreshServer() {
        com.sun.management.OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        server.consoleSessionCount(count("Console")).virtualSessionCount(count("Virtual")).getHost()
                .memory(new Memory().totalBytes(os.getTotalMemorySize()).usedBytes(os.getTotalMemorySize() - os.getFreeMemorySize()))
                .swap(new Swap().totalBytes(os.getTotalSwapSpaceSize()).usedBytes(os.getTotalSwapSpaceSize() - os.getFreeSwapSpaceSize()));
        CpuLoadAverage load = new CpuLoadAverage().oneMinute((float) os.getSystemLoadAverage());
        try {
            String[] loadavg = Files.readString(Paths.get("/proc/loadavg")).trim().split("\\s+");
            load.fiveMinutes(Float.parseFloat(loadavg[1])).fifteenMinutes(Float.parseFloat(loadavg[2]));
        } catch (IOException | RuntimeException e) {
            // no /proc: the one-minute average only
        }
        server.getHost().cpuLoadAverage(load);
    }

    /** This machine as the session manager's one server; its dcv:os-family tag is what requirements usually name. */
    private static Server localServer(int port) {
        String hostname = "localhost";
        String ip = "127.0.0.1";
        try {
            InetAddress local = InetAddress.getLocalHost();
            hostname = local.getHostName();
            ip = local.getHostAddress();
        } catch (UnknownHostException e) {
            // loopback only
        }
        String osName = System.getProperty("os.name");
        String family = osName.toLowerCase(Locale.ROOT).startsWith("windows") ? "windows" : osName.toLowerCase(Locale.ROOT).startsWith("mac") ? "macos" : "linux";
        Map<String, String> cpu = new HashMap<>();
        try {
            for (String line : Files.readAllLines(Paths.get("/proc/cpuinfo"))) {
                String[] kv = line.split("\\s*:\\s*", 2);
                if (kv.length == 2) {
                    cpu.putIfAbsent(kv[0].trim(), kv[1].trim());
                }
            }
        } catch (IOException e) {
            // no /proc: vendor and model unknown
        }
        return new Server().id(hostname).ip(ip).hostname(hostname).port(String.valueOf(port)).webUrlPath("/")
                .availability(Server.AvailabilityEnum.AVAILABLE)
                .tags(new ArrayList<>(List.of(new KeyValuePair().key("dcv:os-family").value(family))))
                .host(new Host()
                        .os(new Os().family(family).name(osName).version(System.getProperty("os.version")))
                        .cpuInfo(new CpuInfo().vendor(cpu.get("vendor_id")).modelName(cpu.get("model name"))
                                .architecture(System.getProperty("os.arch")).numberOfCpus(Runtime.getRuntime().availableProcessors())));
    }

    /** A 640x400 picture of the session's desktop: a window titled with its name, listing id, owner, type, host and time. */
    private String render(Session session) {
        // The picture is drawn from the session's fields and the current time rather than captured
        // from a running desktop, so it never shows application content and differs between calls
        // only in its time line.
        BufferedImage image = new BufferedImage(640, 400, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setPaint(new GradientPaint(0, 0, new Color(0x1f3a5f), 0, 400, new Color(0x0b1420)));
        g.fillRect(0, 0, 640, 400);
        g.setColor(new Color(0xeeeeee));
        g.fillRect(60, 60, 520, 280);
        g.setColor(new Color(0x3c6ea5));
        g.fillRect(60, 60, 520, 28);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14));
        g.drawString(String.valueOf(session.getName()), 72, 79);
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
        String[] lines = {"session " + session.getId(), "owner   " + session.getOwner(), "type    " + session.getType(),
                "host    " + server.getHostname(), "time    " + OffsetDateTime.now().withNano(0)};
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 80, 124 + 26 * i);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    private static <T> T parse(String body, Type type) {
        T value = GSON.fromJson(body, type);
        if (value == null) {
            throw new JsonParseException("no body");
        }
        return value;
    }

    private static String error(String message) {
        return GSON.toJson(Map.of("error", message));
    }

    static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
