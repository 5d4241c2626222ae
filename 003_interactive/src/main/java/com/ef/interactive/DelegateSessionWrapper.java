/*
 * Runs a session through a delegate manager whose services are looked up by the session's
 * INTERACTIVE_SESSION_DELEGATE metadata. submit sends the delegate a parameter map built from the
 * request and the session, and a failure is recorded with submissionFailed before it is rethrown.
 * pollJob queries session.info with the cluster and the delegate's session id and turns the first
 * status element into a JobState. After each call the session is refreshed so that metadata
 * written by the delegate is seen.
 */
package com.ef.interactive;

import com.ef.EfUtils;
import com.ef.interactive.utils.ExecuteException;
import com.ef.interactive.utils.TagNotFoundException;
import com.ef.interactive.utils.Utils;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.strategy.scriptlet.ServiceDetails;
import com.raldanor.repository.SpoolerDetails;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A session run by a delegate session manager (INTERACTIVE_SESSION_DELEGATE), through the services
 * //interactive.DELEGATE/submit, session.info and close. The delegate takes its parameters as interactive_*
 * (interactive_sessionUri, _remote, _cluster, _os, _submitopts, and the request's own interactive_* ones), writes
 * the session's delegate metadata itself, and reports the session with a status element whose "ef" attribute (or
 * text) is Starting, Running, Closed or Unknown.
 */
public class DelegateSessionWrapper extends ServiceSessionWrapper {

    DelegateSessionWrapper(final ScriptletEnvironment raldanor, final SpoolerDetails spooler) {
        super(raldanor, spooler, SessionType.Delegate);
    }

    @Override
    ServiceDetails customService(final String serviceId) {
        return Utils.getDelegateService(raldanor, session.getMetadata(Utils.INTERACTIVE_SESSION_DELEGATE), serviceId);
    }

    @Override
    public void submit() throws ExecuteException, TagNotFoundException {
        final Properties env = raldanor.getEnvironment();
        final Map<String, String> params = new HashMap<>();
        // Takes every request property whose name starts with interactive_; the fixed keys put
        // below overwrite a request value of the same name.
        env.stringPropertyNames().stream().filter(k -> k.startsWith("interactive_")).forEach(k -> params.put(k, env.getProperty(k)));
        params.put("interactive_sessionUri", getUri());
        params.put("interactive_remote", getRemoteType());
        params.put("interactive_cluster", getCluster());
        params.put("interactive_os", session.getMetadata(Utils.INTERACTIVE_SESSION_OS));
        params.put("interactive_submitopts", session.getMetadata(Utils.INTERACTIVE_SESSION_SUBMIT_OPTS));
        // Drops entries whose value is null, such as when the session has no OS metadata, so that
        // only set values are sent.
        params.values().removeIf(v -> v == null);
        try {
            executeOnSession(customService("submit"), params, "ef:success");
            // Reloads the session so that metadata written during submit is visible, such as the
            // delegate session id read by pollJob.
            session.refresh();
        } catch (ExecuteException | TagNotFoundException e) {
            submissionFailed(e);
            // Rethrown after the failure is recorded, so the caller still sees the error.
            throw e;
        }
    }

    @Override
    JobState pollJob() throws ExecuteException, TagNotFoundException {
        final Map<String, String> params = new HashMap<>();
        params.put("cluster", getCluster());
        params.put("delegateSessionId", session.getMetadata("INTERACTIVE_SESSION_DELEGATESESSIONID"));
        params.values().removeIf(v -> v == null);
        // Matches status elements in any namespace under the ef:result answer.
        final NodeList status = executeOnSession(customService("session.info"), params, "ef:result").getElementsByTagNameNS("*", "status");
        session.refresh();
        // With no status element the status is null, which SessionUpdater treats as no change from
        // the old status.
        if (status.getLength() == 0) {
            return new JobState(null, null);
        }
        final Element s = (Element) status.item(0);
        // The ef attribute wins over the text. For example, <status ef="Running">up</status> gives
        // Running, and <status> Closed </status> gives Closed.
        final String ef = s.hasAttribute("ef") ? s.getAttribute("ef") : s.getTextContent().trim();
        // Unknown maps to a null status, and any other name goes through forName; the host is
        // always null.
        return new JobState("Unknown".equals(ef) ? null : EfUtils.SessionStatus.forName(ef), null);
    }
}
