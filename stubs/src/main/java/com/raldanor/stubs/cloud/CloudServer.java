/*
 * Stand-in for the cloud services the HPC plug-in calls through the AWS SDK (not part of this project): one loopback
 * HTTP server answering STS AssumeRole, SSM SendCommand / GetCommandInvocation, S3 GetObject / DeleteObject and EC2
 * DescribeInstances. State lives in one cloud folder shared with stubs/bin/cloud/pcluster and stubs/bin/cloud/aws:
 *   instances/<id>        head nodes (this machine), one KEY=VALUE a line (ClusterName, node type, state, address)
 *   buckets/<bucket>/<key> S3 objects
 *   ssm/<commandId>/       script, stdout, stderr, rc of each command; commands run in bash on this machine as root,
 *                          as the SSM agent runs them on the head node
 * Usage: CloudServer PORT CLOUD_ROOT   (reached through the SDK's endpoint settings, e.g. AWS_ENDPOINT_URL)
 */
package com.raldanor.stubs.cloud;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class CloudServer {

    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();
    private final Path root;
    private final String bin;

    CloudServer(Path root, String bin) { this.root = root; this.bin = bin; }

    public static void main(String[] args) throws IOException {
        Path root = Paths.get(args[1]).toAbsolutePath();
        String bin = args.length > 2 ? args[2] : "";
        for (String d : new String[] {"instances", "buckets", "ssm"}) Files.createDirectories(root.resolve(d));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        CloudServer server = new CloudServer(root, bin);
        http.createContext("/", server::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        System.out.println("cloud stand-in on http://127.0.0.1:" + http.getAddress().getPort() + ", folder " + root);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String target = ex.getRequestHeaders().getFirst("X-Amz-Target");
            byte[] body = ex.getRequestBody().readAllBytes();
            // Requests are routed only by header, form action and path, and this stub verifies no
            // request signature, whereas AWS rejects requests that lack a valid Signature Version
            // 4 signature.
            if (target != null && target.startsWith("AmazonSSM.")) {
                ssm(ex, target.substring("AmazonSSM.".length()), GSON.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class));
            } else if ("POST".equals(ex.getRequestMethod()) && ex.getRequestURI().getPath().equals("/")) {
                Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
                String action = form.getOrDefault("Action", "");
                if (action.equals("AssumeRole")) assumeRole(ex, form);
                else if (action.equals("DescribeInstances")) describeInstances(ex, form);
                else send(ex, 400, "text/xml", queryError("InvalidAction", "no such action " + action));
            } else {
                s3(ex);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    // STS: fresh session credentials for the role, valid one hour
    private void assumeRole(HttpExchange ex, Map<String, String> form) throws IOException {
        // This stub ignores DurationSeconds and always issues credentials that expire in one hour,
        // while STS honours a requested duration and uses one hour only as its default.
        String role = form.getOrDefault("RoleArn", ""), session = form.getOrDefault("RoleSessionName", "");
        String account = role.split(":").length > 4 ? role.split(":")[4] : "000000000000";
        String xml = "<AssumeRoleResponse xmlns=\"https://sts.amazonaws.com/doc/2011-06-15/\"><AssumeRoleResult><Credentials>"
            + "<AccessKeyId>ASIA" + token(16).toUpperCase() + "</AccessKeyId><SecretAccessKey>" + token(40) + "</SecretAccessKey>"
            + "<SessionToken>" + token(120) + "</SessionToken><Expiration>" + Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS)
            + "</Expiration></Credentials><AssumedRoleUser><AssumedRoleId>AROA" + token(16).toUpperCase() + ":" + esc(session)
            + "</AssumedRoleId><Arn>arn:aws:sts::" + account + ":assumed-role/" + esc(role.replaceAll(".*/", "")) + "/" + esc(session)
            + "</Arn></AssumedRoleUser></AssumeRoleResult><ResponseMetadata><RequestId>" + UUID.randomUUID()
            + "</RequestId></ResponseMetadata></AssumeRoleResponse>";
        send(ex, 200, "text/xml", xml);
    }

    // EC2: the head nodes of instances/, filtered by tag:NAME (Filter.N.Name / Filter.N.Value.M) and InstanceId.N
    private void describeInstances(HttpExchange ex, Map<String, String> form) throws IOException {
        // MaxResults and NextToken are ignored, so every matching instance comes back in one page,
        // each in its own reservation.
        StringBuilder items = new StringBuilder();
        File[] files = root.resolve("instances").toFile().listFiles();
        for (File f : files == null ? new File[0] : files) {
            Map<String, String> inst = keyValues(f.toPath());
            if (matches(f.getName(), inst, form)) {
                StringBuilder tags = new StringBuilder();
                inst.forEach((k, v) -> { if (k.startsWith("tag:")) tags.append("<item><key>").append(esc(k.substring(4)))
                    .append("</key><value>").append(esc(v)).append("</value></item>"); });
                items.append("<item><reservationId>r-").append(f.getName().substring(2)).append("</reservationId><instancesSet><item>")
                    .append("<instanceId>").append(f.getName()).append("</instanceId><instanceState><name>")
                    .append(inst.getOrDefault("state", "running")).append("</name></instanceState><privateIpAddress>")
                    .append(inst.getOrDefault("privateIpAddress", "127.0.0.1")).append("</privateIpAddress><instanceType>")
                    .append(esc(inst.getOrDefault("instanceType", ""))).append("</instanceType><tagSet>").append(tags)
                    .append("</tagSet></item></instancesSet></item>");
            }
        }
        send(ex, 200, "text/xml", "<DescribeInstancesResponse xmlns=\"http://ec2.amazonaws.com/doc/2016-11-15/\"><requestId>"
            + UUID.randomUUID() + "</requestId><reservationSet>" + items + "</reservationSet></DescribeInstancesResponse>");
    }

    private static boolean matches(String id, Map<String, String> inst, Map<String, String> form) {
        List<String> ids = new ArrayList<>();
        form.forEach((k, v) -> { if (k.startsWith("InstanceId.")) ids.add(v); });
        if (!ids.isEmpty() && !ids.contains(id)) return false;
        // Each filter name is looked up as a literal key of the instance file, so a filter matches
        // only where that file holds the key (such as tag:ClusterName). EC2's built-in filters
        // like instance-state-name match nothing here unless the file happens to store a key of
        // that name.
        for (int n = 1; form.containsKey("Filter." + n + ".Name"); n++) {
            String value = inst.get(form.get("Filter." + n + ".Name"));
            boolean any = false;
            for (int m = 1; form.containsKey("Filter." + n + ".Value." + m); m++) any |= form.get("Filter." + n + ".Value." + m).equals(value);
            if (!any) return false;
        }
        return true;
    }

    private void ssm(HttpExchange ex, String op, JsonObject req) throws IOException, InterruptedException {
        if (op.equals("SendCommand")) {
            // Only the first of InstanceIds is used, whereas SSM runs the command on every listed
            // instance. The document is not checked either, so the commands parameter runs as a
            // bash script whatever document is named.
            String instance = req.getAsJsonArray("InstanceIds").get(0).getAsString();
            if (!Files.exists(root.resolve("instances").resolve(instance))) {
                send(ex, 400, "application/x-amz-json-1.1", "{\"__type\":\"InvalidInstanceId\",\"message\":\"Instances [[" + instance + "]] not in a valid state for account\"}");
                return;
            }
            StringBuilder script = new StringBuilder();
            for (var c : req.getAsJsonObject("Parameters").getAsJsonArray("commands")) script.append(c.getAsString()).append('\n');
            String id = UUID.randomUUID().toString();
            Path dir = Files.createDirectories(root.resolve("ssm").resolve(id));
            Files.writeString(dir.resolve("instance"), instance);
            Files.writeString(dir.resolve("script"), script);
            ProcessBuilder pb = new ProcessBuilder("bash", dir.resolve("script").toString()).directory(dir.toFile())
                .redirectOutput(dir.resolve("stdout").toFile()).redirectError(dir.resolve("stderr").toFile());
            pb.environment().clear();
            pb.environment().putAll(Map.of("HOME", "/root", "USER", "root", "LANG", "C.UTF-8",
                "PATH", bin + ":/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin", "TMPDIR", root.resolve("headnode-tmp").toString()));
            Process p = pb.start();
            new Thread(() -> {
                try { Files.writeString(dir.resolve("rc"), String.valueOf(p.waitFor())); } catch (Exception ignored) { }
            }).start();
            JsonObject cmd = new JsonObject();
            cmd.addProperty("CommandId", id);
            cmd.addProperty("DocumentName", req.get("DocumentName").getAsString());
            JsonArray ids = new JsonArray();
            ids.add(instance);
            cmd.add("InstanceIds", ids);
            cmd.addProperty("Status", "Pending");
            JsonObject res = new JsonObject();
            res.add("Command", cmd);
            send(ex, 200, "application/x-amz-json-1.1", GSON.toJson(res));
        } else if (op.equals("GetCommandInvocation")) {
            String id = req.get("CommandId").getAsString(), instance = req.get("InstanceId").getAsString();
            Path dir = root.resolve("ssm").resolve(id.replace("/", ""));
            if (!Files.exists(dir.resolve("instance")) || !Files.readString(dir.resolve("instance")).equals(instance)) {
                send(ex, 400, "application/x-amz-json-1.1", "{\"__type\":\"InvocationDoesNotExist\",\"message\":\"\"}");
                return;
            }
            String rc = Files.exists(dir.resolve("rc")) ? Files.readString(dir.resolve("rc")) : null;
            String status = rc == null ? "InProgress" : rc.equals("0") ? "Success" : "Failed";
            JsonObject res = new JsonObject();
            res.addProperty("CommandId", id);
            res.addProperty("InstanceId", instance);
            // The document name is fixed in this stub, while SSM reports the document the command
            // was actually sent with.
            res.addProperty("DocumentName", "AWS-RunShellScript");
            res.addProperty("Status", status);
            res.addProperty("StatusDetails", status);
            res.addProperty("ResponseCode", rc == null ? -1 : Integer.parseInt(rc));
            // SSM keeps at most 24000 characters of stdout and 8000 of stderr in the invocation
            res.addProperty("StandardOutputContent", head(dir.resolve("stdout"), 24000));
            res.addProperty("StandardErrorContent", head(dir.resolve("stderr"), 8000));
            send(ex, 200, "application/x-amz-json-1.1", GSON.toJson(res));
        } else {
            send(ex, 400, "application/x-amz-json-1.1", "{\"__type\":\"InvalidAction\",\"message\":\"" + op + "\"}");
        }
    }

    // S3, path style /bucket/key or virtual-host style bucket.<host>/key
    private void s3(HttpExchange ex) throws IOException {
        String path = URLDecoder.decode(ex.getRequestURI().getRawPath().replace("+", "%2B"), StandardCharsets.UTF_8);
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":.*", "");
        if (host.contains(".") && !host.matches("[0-9.]+")) path = "/" + host.substring(0, host.indexOf('.')) + path;
        Path file = root.resolve("buckets").resolve(path.substring(1)).normalize();
        // A path with no key after the bucket is refused with 400, so bucket-level calls such as
        // ListObjects are not served. Any method other than GET or DELETE, PutObject included,
        // gets 405 here, though S3 supports both.
        if (!file.startsWith(root.resolve("buckets")) || path.indexOf('/', 1) < 0) {
            send(ex, 400, "application/xml", s3Error("InvalidRequest", path));
        } else if (ex.getRequestMethod().equals("GET")) {
            if (Files.isRegularFile(file)) send(ex, 200, "binary/octet-stream", Files.readAllBytes(file));
            else send(ex, 404, "application/xml", s3Error("NoSuchKey", path));
        } else if (ex.getRequestMethod().equals("DELETE")) {
            Files.deleteIfExists(file);
            send(ex, 204, null, new byte[0]);
        } else {
            send(ex, 405, "application/xml", s3Error("MethodNotAllowed", path));
        }
    }

    private static String head(Path p, int max) throws IOException {
        String s = Files.exists(p) ? Files.readString(p) : "";
        return s.length() > max ? s.substring(0, max) : s;
    }

    private static Map<String, String> keyValues(Path p) {
        Map<String, String> m = new LinkedHashMap<>();
        try {
            for (String line : Files.readAllLines(p)) if (line.contains("=")) m.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
        } catch (IOException ignored) { }
        return m;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String kv : body.split("&")) {
            if (kv.isEmpty()) continue;
            String[] p = kv.split("=", 2);
            m.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
        }
        return m;
    }

    private static String token(int n) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return b.toString();
    }

    private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    private static String queryError(String code, String msg) {
        return "<ErrorResponse><Error><Type>Sender</Type><Code>" + code + "</Code><Message>" + esc(msg) + "</Message></Error></ErrorResponse>";
    }

    private static String s3Error(String code, String key) {
        return "<Error><Code>" + code + "</Code><Message>" + code + "</Message><Key>" + esc(key) + "</Key></Error>";
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("x-amzn-RequestId", UUID.randomUUID().toString());
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }
}
