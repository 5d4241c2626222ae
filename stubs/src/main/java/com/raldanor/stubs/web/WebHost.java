/*
 * Stand-in for the portal server's web container (host, not in this project): Jetty on 127.0.0.1 with the portal's
 * context CONTEXT, serving the applets' download and upload endpoints (stand-ins for the portal's own servlets).
 * Other servlets (e.g. the REST servlet) can be added to context() before start(). Spoolers are folders under one
 * root (env EF_SPOOLER_ROOT, default target/spoolers), uri "spooler://" + absolute path.
 * Usage: WebHost [port]   (default 8080; 0 takes a free port)
 */
package com.raldanor.stubs.web;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.MultipartConfigElement;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public final class WebHost {

    public static final String CONTEXT = "/portal";
    private static final String SPOOLER = "spooler://";

    private final Server server;
    private final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);

    public WebHost(int port) {
        server = new Server(new InetSocketAddress("127.0.0.1", port));
        context.setContextPath(CONTEXT);
        context.addServlet(DownloadServlet.class, "/raldanor/download/*");
        ServletHolder upload = context.addServlet(UploadServlet.class, "/raldanor/upload");
        upload.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
        server.setHandler(context);
    }

    public ServletContextHandler context() {
        return context;
    }

    public WebHost start() throws Exception {
        server.start();
        return this;
    }

    public void stop() throws Exception {
        server.stop();
    }

    /** The portal's root URL, e.g. http://127.0.0.1:8080/portal */
    public URI base() {
        return URI.create("http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + CONTEXT);
    }

    public static Path spoolerRoot() throws IOException {
        String root = System.getenv("EF_SPOOLER_ROOT");
        return Files.createDirectories(Paths.get(root == null || root.isEmpty() ? "target/spoolers" : root))
                .toAbsolutePath().normalize();
    }

    public static String uri(Path spooler) {
        return SPOOLER + spooler.toAbsolutePath().normalize();
    }

    /** The spooler folder of a uri, or null if it names no folder under the spooler root. */
    static Path spooler(String uri) throws IOException {
        if (uri == null || !uri.startsWith(SPOOLER)) {
            return null;
        }
        Path dir = Paths.get(uri.substring(SPOOLER.length())).toAbsolutePath().normalize();
        return dir.startsWith(spoolerRoot()) && !dir.equals(spoolerRoot()) && Files.isDirectory(dir) ? dir : null;
    }

    public static void main(String[] args) throws Exception {
        WebHost host = new WebHost(args.length > 0 ? Integer.parseInt(args[0]) : 8080).start();
        System.out.println("web host at " + host.base() + " (spooler root " + spoolerRoot() + ")");
        host.server.join();
    }
}
