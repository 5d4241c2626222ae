/*
 * Stand-in for the portal server's scriptlet environment (host API, not part of this project): what one request of
 * one user sees of the host (see com.raldanor.host.Host, which makes it).
 */
package com.raldanor.common.strategy.scriptlet;

import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.license.LicenseManager;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.host.Host;
import com.raldanor.repository.SpoolerDetails;
import com.raldanor.scheduler.Trigger;
import com.raldanor.scheduler.TriggerDetails;

import java.nio.file.Paths;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ScriptletEnvironment {

    public enum AclAction { read, write }

    /** What the host sends back with the result: the name under which it is downloaded. */
    public static class ResponseProperties {
        private String contentName;

        public String getContentName() { return contentName; }
        public void setContentName(String contentName) { this.contentName = contentName; }
    }

    public static class Sessions {
        private final Host host;

        Sessions(Host host) { this.host = host; }

        public Set<String> loggedUsers() { return host.loggedUsers(); }
    }

    public class Performance {
        public ServerInfo getLocalServer() { return new ServerInfo(); }
        /** The servers named in the setting EF_REMOTE_SERVERS (comma separated; none by default). */
        public Iterable<ServerInfo> getRemoteServers() {
            return Arrays.stream(environment.getProperty("EF_REMOTE_SERVERS", "").split("[,\\s]+")).filter(h -> !h.isEmpty())
                    .map(ServerInfo::new).collect(Collectors.toList());
        }
    }

    private final Host host;
    private final String user;
    private final Properties environment;
    private final ResponseProperties responseProperties = new ResponseProperties();

    public ScriptletEnvironment(Host host, String user, Properties environment) {
        this.host = host;
        this.user = user;
        this.environment = environment;
    }

    /** The request parameters over the host settings, with EF_USER and EF_ROOT. */
    public Properties getEnvironment() { return environment; }

    public Log getLog(String name) { return LogFactory.getLog(name); }

    public Configuration getConfiguration() { return host.configuration(); }

    /** Admin users (setting EF_ADMIN_USERS) pass every ACL; nobody else does. */
    public boolean checkAuthorization(String user, String acl, AclAction action) { return host.isAdmin(user); }

    public ResponseProperties getResponseProperties() { return responseProperties; }

    /** The spooler of that uri, or null. */
    public SpoolerDetails getSpooler(String uri) { return host.spooler(uri, user); }

    /** The current user's spoolers that match. */
    public List<SpoolerDetails> querySpoolers(Predicate<SpoolerDetails> filter) {
        return queryAllSpoolers(s -> user.equals(s.getUser()) && filter.test(s));
    }

    public List<SpoolerDetails> queryAllSpoolers(Predicate<SpoolerDetails> filter) {
        return host.spoolers(user).stream().filter(filter).collect(Collectors.toList());
    }

    /** Runs a registered service as the current user: an ef:result holding the output or an ef:error. */
    public Node execute(String serviceUri, Map<String, ?> parameters) { return host.execute(user, serviceUri, parameters); }

    /** The service description file is not read: services come from the one registry. */
    public Node execute(String sdf, String serviceUri, Map<String, ?> parameters) { return execute(serviceUri, parameters); }

    public Node executeAsUser(String user, String sdf, String serviceUri, Map<String, ?> parameters)
            throws UnauthorizedOperationException {
        return host.execute(user, serviceUri, parameters);
    }

    /** The user's session attributes, kept in a file per user. */
    public Map<String, Object> getSessionMap() { return host.sessionMap(user); }

    public Sessions getSessions() { return new Sessions(host); }

    public Performance getPerformance() { return new Performance(); }

    /** The ef:license-status element of the host's LicenseManager. */
    public Element getLicenseStatus() { return Utils.locate(LicenseManager.class).getStatus().getDocumentElement(); }

    /** The trigger of that id and group (see com.raldanor.scheduler.Scheduler), or null. */
    public TriggerDetails getTrigger(String id, String group) { return host.scheduler().get(id, group, user, host.isAdmin(user)); }

    /** Schedules a call of the service, as the current user, with those parameters. */
    public TriggerDetails schedule(String serviceUri, Map<String, String> parameters, Trigger trigger) {
        return host.scheduler().schedule(user, host.isAdmin(user), serviceUri, parameters, trigger);
    }

    /** A service description file "exists" when the registry has services of its agent, the file name less .xml. */
    public boolean checkSDF(String sdf) { return host.hasAgent(Paths.get(sdf).getFileName().toString().replaceFirst("\\.xml$", "")); }

    /** The registered service of that uri, or null; the description file is not read. */
    public ServiceDetails getService(String sdf, String serviceUri) { return host.service(serviceUri); }
}
