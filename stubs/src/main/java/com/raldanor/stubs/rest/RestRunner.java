/*
 * Stand-in for the portal server's dispatch of a REST call (host, not part of this project), in-process and behind
 * the licence check (which it does not ask): signs USER in, sets the request context as RestServlet does, calls the
 * resource method with the arguments and prints the response status and its entity as JSON.
 *   portal rest --user USER CLASS.METHOD [ARG]...
 * CLASS is a resource of com.raldanor.rest (e.g. grid.GridService) or a full name; "-" is a null argument; an
 * InputStream argument is a file (uploaded under its name), a ServiceRequest one JSON.
 */
package com.raldanor.stubs.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.host.Host;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public final class RestRunner {

    private RestRunner() {
    }

    /** The response of the resource method called with the arguments (as text) for the user. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static Response call(Host host, String user, String target, List<String> args) throws Exception {
        String name = target.substring(0, target.lastIndexOf('.')), methodName = target.substring(target.lastIndexOf('.') + 1);
        Class<?> type = Class.forName(name.startsWith("com.") ? name : "com.raldanor.rest." + name);
        Method method = null;
        for (Method m : type.getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == args.size() && m.getReturnType() == Response.class) {
                method = m;
            }
        }
        if (method == null) {
            throw new IllegalArgumentException("No method " + methodName + " with " + args.size() + " argument(s) in " + type.getName());
        }
        Map<String, String> headers = new HashMap<>();
        Object[] values = new Object[args.size()];
        for (int i = 0; i < values.length; i++) {
            Class<?> t = method.getParameterTypes()[i];
            String v = args.get(i);
            if (v.equals("-")) {
                continue;
            } else if (t == InputStream.class) {
                Path file = Paths.get(v);
                headers.put("Content-Disposition", "attachment; filename=\"" + file.getFileName() + "\"");
                values[i] = Files.newInputStream(file);
            } else if (t.isEnum()) {
                values[i] = Enum.valueOf((Class<Enum>) t, v);
            } else {
                values[i] = t == String.class ? v : new ObjectMapper().readValue(v, t);
            }
        }
        host.sessionMap(user);
        ContextUtils.getContext().setRequest((HttpServletRequest) Proxy.newProxyInstance(RestRunner.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> switch (m.getName()) {
                    case "getRemoteUser" -> user;
                    case "getHeader" -> headers.get(a[0]);
                    default -> null;
                }));
        try {
            return (Response) method.invoke(type.getConstructor().newInstance(), values);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : new RuntimeException(e.getCause());
        } finally {
            ContextUtils.getContext().setRequest(null);
        }
    }

    /** The response as its status line and the entity as indented JSON. */
    public static String print(Response response) throws Exception {
        return response.getStatus() + " " + response.getStatusInfo().getReasonPhrase() + "\n"
                + new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT).writeValueAsString(response.getEntity());
    }

    /** portal rest --user USER CLASS.METHOD [ARG]...: exit status 0 for a 2xx response, else 1. */
    public static int run(Host host, String user, List<String> args) throws Exception {
        Response response = call(host, user, args.get(0), args.subList(1, args.size()));
        System.out.println(print(response));
        return response.getStatus() / 100 == 2 ? 0 : 1;
    }
}
