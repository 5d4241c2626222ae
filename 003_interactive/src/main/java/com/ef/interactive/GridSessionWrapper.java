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

import org.w3c.dom.Element;

/**
 * A session run as a job of its job manager (INTERACTIVE_SESSION_JOBMANAGER), through the services
 * //interactive.JM[.OS]/submit, status and close. submit and status answer ia:job with the attributes id, status
 * (Pending, Running, Closed) and host; the job id is kept as INTERACTIVE_SESSION_JOBID.
 */
public class GridSessionWrapper extends ServiceSessionWrapper {

    static final String INTERACTIVE_SESSION_JOBID = "INTERACTIVE_SESSION_JOBID";

    GridSessionWrapper(final ScriptletEnvironment raldanor, final SpoolerDetails spooler) {
        super(raldanor, spooler, SessionType.Grid);
    }

    @Override
    ServiceDetails customService(final String serviceId) {
        return Utils.getJobManagerService(raldanor, session.getMetadata(Utils.INTERACTIVE_SESSION_JOBMANAGER),
                session.getMetadata(Utils.INTERACTIVE_SESSION_OS), serviceId);
    }

    /** Submits the request's command, commandfile and closeOnExit; a failure marks the session Failed. */
    @Override
    public void submit() throws ExecuteException, TagNotFoundException {
        final Map<String, String> params = new HashMap<>();
        for (final String name : new String[] {"command", "commandfile", "closeOnExit"}) {
            final String value = raldanor.getEnvironment().getProperty(name);
            if (!EfUtils.isVoid(value)) {
                params.put(name, value);
            }
        }
        try {
            final Element job = executeOnSession(customService("submit"), params, "ia:job");
            session.setMetadata(INTERACTIVE_SESSION_JOBID, job.getAttribute("id"));
        } catch (ExecuteException | TagNotFoundException e) {
            submissionFailed(e);
            throw e;
        }
    }

    @Override
    JobState pollJob() throws ExecuteException, TagNotFoundException {
        final Element job = executeOnSession(customService("status"), "ia:job");
        return new JobState(EfUtils.SessionStatus.forName(job.getAttribute("status")), job.getAttribute("host"));
    }
}
