/*
 * Stand-in for the portal server's REST set-up (host, not part of this project): the REST servlet (021 RestServlet,
 * CXF) under <ctx>/rest/* of the web host, behind the host's sign-in (HTTP Basic checked against the users file
 * $EF_ROOT/conf/users, lines "USER PASSWORD"; a signed-in user is logged in, i.e. has a session) and licence check
 * (LicenseManager.getToken on every request; a refusal answers 403 with the licence error as JSON).
 */
package com.raldanor.stubs.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.raldanor.common.license.LicenseException;
import com.raldanor.common.license.LicenseManager;
import com.raldanor.common.utils.Utils;
import com.raldanor.host.Host;
import com.raldanor.rest.RestServlet;
import com.raldanor.rest.grid.GridService;
import com.raldanor.rest.monitor.MonitorService;
import com.raldanor.rest.system.SystemService;
import com.raldanor.rest.vdi.VdiService;
import com.raldanor.stubs.web.WebHost;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletHolder;

public final class RestHost {

    public static final String SERVICE_CLASSES = String.join(",", MonitorService.class.getName(), GridService.class.getName(),
            SystemService.class.getName(), VdiService.class.getName());

    private RestHost() {
    }

    /** Adds the REST servlet, the sign-in and the licence check to the web host (before it starts). */
    public static WebHost addTo(WebHost web, Host host) {
        web.context().addFilter(new FilterHolder(signIn(host)), "/rest/*", EnumSet.of(DispatcherType.REQUEST));
        web.context().addFilter(new FilterHolder(licence()), "/rest/*", EnumSet.of(DispatcherType.REQUEST));
        ServletHolder rest = new ServletHolder(RestServlet.class);
        rest.setInitParameter("jaxrs.serviceClasses", SERVICE_CLASSES);
        rest.setInitParameter("jaxrs.providers", JacksonJsonProvider.class.getName());
        rest.setInitOrder(1);
        web.context().addServlet(rest, "/rest/*");
        return web;
    }

    /** The users file's password of each user. */
    static Map<String, String> users(Host host) throws IOException {
        Map<String, String> users = new LinkedHashMap<>();
        Path file = host.root().resolve("conf/users");
        for (String line : Files.exists(file) ? Files.readAllLines(file) : List.<String>of()) {
            String[] parts = line.trim().split("\\s+", 2);
            if (!line.trim().startsWith("#") && parts.length == 2) {
                users.put(parts[0], parts[1]);
            }
        }
        return users;
    }

    private static Filter signIn(Host host) {
        return (ServletRequest req, ServletResponse resp, FilterChain chain) -> {
            HttpServletRequest request = (HttpServletRequest) req;
            String header = request.getHeader("Authorization");
            String[] credentials = header != null && header.startsWith("Basic ")
                    ? new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2) : null;
            if (credentials == null || credentials.length != 2 || !credentials[1].equals(users(host).get(credentials[0]))) {
                HttpServletResponse response = (HttpServletResponse) resp;
                response.setHeader("WWW-Authenticate", "Basic realm=\"raldanor\"");
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Sign in with a user of the users file");
                return;
            }
            host.sessionMap(credentials[0]);
            chain.doFilter(new HttpServletRequestWrapper(request) {
                @Override
                public String getRemoteUser() {
                    return credentials[0];
                }
            }, resp);
        };
    }

    private static Filter licence() {
        return (ServletRequest req, ServletResponse resp, FilterChain chain) -> {
            try {
                Utils.locate(LicenseManager.class).getToken((HttpServletRequest) req);
            } catch (LicenseException e) {
                HttpServletResponse response = (HttpServletResponse) resp;
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                response.setContentType("application/json");
                Map<String, String> error = new LinkedHashMap<>();
                error.put("type", "license");
                error.put("title", e.getClass().getSimpleName());
                error.put("message", e.getMessage());
                new ObjectMapper().writeValue(response.getOutputStream(), error);
                return;
            }
            chain.doFilter(req, resp);
        };
    }

    /** portal web [--port N]: the web host with the REST servlet, until it is stopped. */
    public static int run(Host host, List<String> args) throws Exception {
        int port = args.size() == 2 && args.get(0).equals("--port") ? Integer.parseInt(args.get(1)) : 8080;
        WebHost web = addTo(new WebHost(port), host).start();
        System.out.println("web host at " + web.base() + " (REST under " + web.base() + "/rest)");
        Thread.currentThread().join();
        return 0;
    }
}
