package com.ef.interactive;

import com.ef.EfUtils;
import com.ef.ServiceParametersBuilder;
import com.ef.interactive.utils.ExecuteException;
import com.ef.interactive.utils.TagNotFoundException;
import com.ef.interactive.utils.Utils;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.repository.SpoolerDetails;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Sessions are spoolers of type "session": create makes one for the request, load wraps an existing one.
 */
public final class SessionFactory {

    private SessionFactory() {
    }

    /** The session of that uri, or null when there is no such session spooler. */
    public static SessionWrapper load(final ScriptletEnvironment raldanor, final String uri) {
        final SpoolerDetails spooler = raldanor.getSpooler(uri);
        return spooler == null || !"session".equals(spooler.getType()) ? null : wrap(raldanor, spooler);
    }

    static ServiceSessionWrapper wrap(final ScriptletEnvironment raldanor, final SpoolerDetails spooler) {
        return AbstractSessionWrapper.SessionType.Delegate.name().equals(spooler.getMetadata(Utils.INTERACTIVE_SESSION_TYPE))
                ? new DelegateSessionWrapper(raldanor, spooler) : new GridSessionWrapper(raldanor, spooler);
    }

    /**
     * A new Pending session of the current user from the request: a Delegate one when it names a delegate (or
     * none is named and INTERACTIVE_DEFAULT_DELEGATE is set), else a Grid one on its job manager. The session
     * lives until it is closed; its files are in INTERACTIVE_SESSION_DIR, the spooler's interactive-data.
     */
    public static SessionWrapper create(final ScriptletEnvironment raldanor) throws ExecuteException, TagNotFoundException {
        final Properties env = raldanor.getEnvironment();
        final String delegate = EfUtils.isVoid(env.getProperty("jobmanager")) ? Utils.getDefaults(env, "delegate") : null;
        final String manager = delegate != null ? delegate : Utils.getDefaults(env, "jobmanager");
        final Map<String, String> metadata = new HashMap<>();
        metadata.put(delegate != null ? Utils.INTERACTIVE_SESSION_DELEGATE : Utils.INTERACTIVE_SESSION_JOBMANAGER, manager);
        metadata.put(Utils.INTERACTIVE_SESSION_OS, Utils.getDefaults(env, "os", manager));
        metadata.put(Utils.INTERACTIVE_SESSION_SUBMIT_OPTS, Utils.getDefaults(env, "submitopts", manager));
        metadata.put("INTERACTIVE_SESSION_REMOTE", Utils.getDefaults(env, "remote", manager));

        final String uri = Utils.execute(raldanor, Utils.getInteractiveSessionService(raldanor, "create.session"), "ef:spooler",
                ServiceParametersBuilder.newHashMap()).getAttribute("uri");
        final SpoolerDetails spooler = raldanor.getSpooler(uri);
        final File dir = new File(spooler.getPath(), AbstractSessionWrapper.INTERACTIVE_SHARED_DIR);
        dir.mkdirs();
        metadata.put("INTERACTIVE_SESSION_DIR", dir.getPath());
        metadata.values().removeIf(v -> v == null);
        spooler.setMetadata(metadata);
        spooler.setTTL("forever");

        final ServiceSessionWrapper session = delegate != null ? new DelegateSessionWrapper(raldanor, spooler)
                : new GridSessionWrapper(raldanor, spooler);
        session.setName(env.getProperty("name"));
        session.setInteractiveClass(env.getProperty("interactiveClass"));
        session.setCluster(env.getProperty("cluster"));
        session.setUseCustomUpdateCredentials(false);
        session.setStatus(EfUtils.SessionStatus.Pending, System.currentTimeMillis());
        session.manageStatusTransition(null, EfUtils.SessionStatus.Pending, null);
        return session;
    }
}
