package com.ef.interactive;

import com.ef.EfUtils;
import com.ef.interactive.utils.ExecuteException;
import com.ef.interactive.utils.TagNotFoundException;
import com.ef.interactive.utils.Utils;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.strategy.scriptlet.ServiceDetails;
import com.raldanor.repository.SpoolerDetails;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

/**
 * A session run by a service outside the portal: a job manager (Grid) or a delegate. Its custom services are that
 * manager's, the others are the interactive session services.
 */
abstract class ServiceSessionWrapper extends AbstractSessionWrapper {

    /** What the job manager or delegate reports: a session status (null when unknown) and the execution host. */
    record JobState(EfUtils.SessionStatus status, String host) {
    }

    ServiceSessionWrapper(final ScriptletEnvironment raldanor, final SpoolerDetails spooler, final SessionType type) {
        super(raldanor, spooler, type);
    }

    /** The job manager's or delegate's service of that id. */
    abstract ServiceDetails customService(String serviceId);

    abstract JobState pollJob() throws ExecuteException, TagNotFoundException;

    @Override
    ServiceDetails serviceFor(final String serviceName, final boolean useCustom) {
        return useCustom ? customService(serviceName) : Utils.getInteractiveSessionService(raldanor, serviceName);
    }

    @Override
    ServiceDetails sessionServiceFor(final String serviceName, final boolean useCustom) {
        return serviceFor(serviceName, useCustom);
    }

    @Override
    public void close() throws ExecuteException, TagNotFoundException {
        executeOnSession(customService("close"), "ef:success");
    }

    /** The custom retrieval, when the session has one, writes the screenshot into the session's folder. */
    @Override
    public void updateScreenshot() {
        if (useCustomScreenshotRetrieval()) {
            try {
                executeOnSession(customService("retrieve.screenshot"), "ef:success");
            } catch (ExecuteException | TagNotFoundException e) {
                getLog().warn(String.format("Cannot retrieve the screenshot of session (%s): %s", getUri(), e.getMessage()));
            }
        }
        checkScreenshot();
    }

    @Override
    public String getSessionLog() {
        return useCustomLogReader() ? executeText(customService("log")) : readTextFile(INTERACTIVE_SHARED_DIR + File.separator + "session.log");
    }

    @Override
    public String getConnectFile() {
        if (useCustomConnectFile()) {
            return executeText(customService("connect.file"));
        }
        try {
            return FileUtils.readFileToString(new File(getDefaultConnectFilePath()), StandardCharsets.UTF_8);
        } catch (final IOException e) {
            getLog().error(String.format("Cannot read the connect file of session (%s): %s", getUri(), e.getMessage()));
            return "";
        }
    }
}
