/*
 * Stand-in for the portal server's front end (not part of this project): the command line behind stubs/bin/portal.
 *
 *   portal run     [--user USER] [--spooler new|URI] CLASS[.METHOD] [--new VALUE]... [--arg VALUE]... [NAME=VALUE]...
 *   portal service [--user USER] [--spooler new|URI] SERVICE_URI [NAME=VALUE]...
 *   portal license [--user USER] [--token COMPONENT]
 *   portal trigger [[--user USER] CLASS... [NAME=VALUE]...]
 *
 * --user-agent UA before the class or uri applies the browser detection to the request's User-Agent, putting its
 * properties among the request parameters.
 * license prints the licence status of the host's LicenseManager; with --token it registers the plug-in COMPONENT as
 * a licensed component, asks a token for a request of it and prints the licence error when it is refused (status 1).
 *
 * run creates the scriptlet with its ScriptletEnvironment constructor, calls the method (default run) and prints the
 * result: a Node as XML, XML text as the elements it holds (parsed with the portal's ef and grid prefixes bound),
 * anything else as text; a thrown exception is printed as ef:error on stderr, exit status 1.
 * service runs a service of $EF_ROOT/conf/services.registry and prints its ef:result; exit status 1 on an ef:error.
 *
 *   portal web [--port N]
 *   portal rest --user USER CLASS.METHOD [ARG]...
 *
 * web starts the web host (Jetty on 127.0.0.1, default port 8080) with the REST servlet under /portal/rest
 * (com.raldanor.stubs.rest.RestHost); rest calls a REST resource method in-process (com.raldanor.stubs.rest.RestRunner).
 * trigger alone runs the scheduled triggers that are due (com.raldanor.scheduler.Scheduler) and prints each one's result;
 * exit status 1 when one ends in an ef:error. The items of an ef:session in a result (ef:item id=KEY) are kept in the
 * user's session map under their key, as XML.
 * trigger with classes fires the named trigger scriptlets now, one after the other, as the portal's scheduler does when they are
 * due: each is a run of CLASS with the same user and parameters; exit status 1 when one fails.
 */
package com.raldanor.host;

import com.raldanor.common.license.LicenseException;
import com.raldanor.common.license.LicenseManager;
import com.raldanor.common.license.LicensedComponent;
import com.raldanor.common.license.PluginUtils;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.DocParser;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.repository.SpoolerDetails;
import com.raldanor.server.browser.DetectBrowser;
import com.raldanor.scheduler.TriggerDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class Portal {

    private Portal() {
    }

    public static void main(String[] argv) throws Exception {
        System.exit(run(Host.fromEnvironment(), argv));
    }

    /** Runs one command line; the exit status. */
    public static int run(Host host, String... argv) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList(argv));
        if (args.size() == 1 && args.get(0).equals("trigger")) {
            int status = 0;
            for (Map.Entry<TriggerDetails, Element> run : host.scheduler().runDue(host).entrySet()) {
                System.out.println("trigger " + run.getKey() + ":");
                System.out.println(print(run.getValue()));
                status = XMLUtils.getFirstElementByTagName(run.getValue(), "ef:error") == null ? status : 1;
            }
            return status;
        }
        if (args.size() > 1 && args.get(0).equals("trigger")) {
            List<String> user = args.size() > 2 && args.get(1).equals("--user") ? args.subList(1, 3) : List.of();
            List<String> rest = args.subList(1 + user.size(), args.size());
            int status = 0;
            for (String trigger : rest) {
                if (trigger.indexOf('=') <= 0) {
                    List<String> call = new ArrayList<>(List.of("run"));
                    call.addAll(user);
                    call.add(trigger);
                    rest.stream().filter(a -> a.indexOf('=') > 0).forEach(call::add);
                    System.err.println("trigger: " + trigger);
                    status = Math.max(status, run(host, call.toArray(new String[0])));
                }
            }
            return status;
        }
        if (args.size() >= 1 && args.get(0).equals("web")) {
            return com.raldanor.stubs.rest.RestHost.run(host, args.subList(1, args.size()));
        }
        if (args.size() >= 4 && args.get(0).equals("rest") && args.get(1).equals("--user")) {
            return com.raldanor.stubs.rest.RestRunner.run(host, args.get(2), args.subList(3, args.size()));
        }
        if (args.isEmpty() || !(args.get(0).equals("run") || args.get(0).equals("service") || args.get(0).equals("license"))) {
            System.err.println("usage: portal run|service [--user USER] [--spooler new|URI] [--user-agent UA] CLASS[.METHOD]|SERVICE_URI"
                    + " [--new VALUE]... [--arg VALUE]... [NAME=VALUE]...\n       portal license [--user USER] [--token COMPONENT]"
                    + "\n       portal trigger [[--user USER] CLASS... [NAME=VALUE]...]\n       portal web [--port N]"
                    + "\n       portal rest --user USER CLASS.METHOD [ARG]...");
            return 2;
        }
        String command = args.remove(0);
        String user = Utils.getProperty("EF_USER", System.getProperty("user.name"));
        Map<String, String> params = new LinkedHashMap<>();
        while (args.size() > 1 && List.of("--user", "--spooler", "--user-agent", "--token").contains(args.get(0))) {
            String option = args.remove(0), value = args.remove(0);
            if (option.equals("--user")) {
                user = value;
            } else if (option.equals("--token")) {
                params.put("--token", value);
            } else if (option.equals("--user-agent")) {
                Properties browser = new Properties();
                DetectBrowser.parse(value).writeTo(browser);
                browser.forEach((k, v) -> params.put((String) k, (String) v));
                System.err.println("browser: " + new java.util.TreeMap<>(browser));
            } else {
                SpoolerDetails spooler = value.equals("new") ? host.newSpooler(user, "data") : host.spooler(value, user);
                if (spooler == null) {
                    throw new IllegalArgumentException("No spooler " + value);
                }
                params.put("EF_SPOOLER", spooler.getPath());
                params.put("EF_SPOOLER_URI", spooler.getUri());
                System.err.println("spooler: " + spooler.getUri());
            }
        }
        if (command.equals("license")) {
            return license(user, params.get("--token"));
        }
        if (args.isEmpty()) {
            return run(host, "usage");
        }
        if (command.equals("service")) {
            String uri = args.remove(0);
            for (String p : args) {
                if (p.indexOf('=') <= 0) {
                    throw new IllegalArgumentException("Expected NAME=VALUE: " + p);
                }
                params.put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
            }
            Element result = host.execute(user, uri, params);
            System.out.println(print(result));
            return XMLUtils.getFirstElementByTagName(result, "ef:error") == null ? 0 : 1;
        }
        Host.Call call = new Host.Call(args);
        params.putAll(call.parameters);
        ScriptletEnvironment env = host.environment(user, params);
        Object result;
        try {
            result = host.run(env, call);
        } catch (Exception e) {
            env.getLog("portal").debug("Scriptlet failed", e);
            System.err.println(print(Host.error(new DocParser().newDocument(), e, null)));
            return 1;
        }
        if (env.getResponseProperties().getContentName() != null) {
            System.err.println("content name: " + env.getResponseProperties().getContentName());
        }
        if (result instanceof Element) {
            NodeList items = ((Element) result).getElementsByTagNameNS(Host.NS, "item");
            for (int i = 0; i < items.getLength(); i++) {
                Element item = (Element) items.item(i);
                if (item.getParentNode().getNodeName().equals("ef:session") && item.getFirstChild() != null) {
                    env.getSessionMap().put(item.getAttribute("id"), print(item.getFirstChild()));
                }
            }
        }
        List<Element> elements = result instanceof String ? Host.elements((String) result) : null;
        if (elements != null) {
            for (Element element : elements) {
                System.out.println(print(element));
            }
        } else if (result != null) {
            System.out.println(result instanceof Node ? print((Node) result) : result.toString());
        }
        return 0;
    }

    private static int license(String user, String component) throws Exception {
        LicenseManager manager = Utils.locate(LicenseManager.class);
        if (component != null) {
            manager.register(new LicensedComponent() {
                public String getId() { return component; }
                public boolean isRequested(HttpServletRequest request) { return PluginUtils.getPluginIdFromRequest(request) != null; }
                public boolean isPlugin() { return true; }
                public boolean inhibitsBaseLicense() { return false; }
            });
            try {
                manager.getToken(Licensing.request(user, "/" + component, Map.of("_uri", "//" + component + "/")));
                System.out.println("token granted for " + component);
            } catch (LicenseException e) {
                System.err.println(e.getClass().getSimpleName() + ": " + e.getMessage());
                return 1;
            }
        }
        System.out.println(print(manager.getStatus()));
        return 0;
    }

    /** The node as indented XML, blank text between elements left out. */
    private static String print(Node node) throws Exception {
        Node copy = node instanceof Document ? ((Document) node).getDocumentElement().cloneNode(true) : node.cloneNode(true);
        strip(copy);
        return XMLUtils.nodeToString(copy);
    }

    private static void strip(Node node) {
        for (Node child = node.getFirstChild(); child != null; ) {
            Node next = child.getNextSibling();
            if (child.getNodeType() == Node.TEXT_NODE && child.getTextContent().trim().isEmpty() && node.getChildNodes().getLength() > 1) {
                node.removeChild(child);
            } else {
                strip(child);
            }
            child = next;
        }
    }
}
