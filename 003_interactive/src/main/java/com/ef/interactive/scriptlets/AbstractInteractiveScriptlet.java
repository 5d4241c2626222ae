package com.ef.interactive.scriptlets;

import com.ef.EfUtils;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;

import java.util.Properties;

/**
 * Base of the interactive scriptlets. Not a com.ef.AbstractScriptlet: each declares its own run() (void, String or
 * Element, one with arguments), which the host finds by name.
 */
public abstract class AbstractInteractiveScriptlet {

    private final ScriptletEnvironment raldanor;

    protected AbstractInteractiveScriptlet(final ScriptletEnvironment raldanor) {
        this.raldanor = raldanor;
    }

    protected ScriptletEnvironment raldanor() {
        return raldanor;
    }

    /** The request's parameters and settings. */
    protected Properties environment() {
        return raldanor.getEnvironment();
    }

    protected Log getLog() {
        return raldanor.getLog("interactive");
    }

    protected String getProperty(final String key) {
        return raldanor.getEnvironment().getProperty(key);
    }

    protected String getUser() {
        return getProperty("EF_USER");
    }

    /** The spooler the request came with, or null. */
    protected String getSpoolerUri() {
        return getProperty("EF_SPOOLER_URI");
    }

    /** The services of a session are for a portal user: a request without one is refused. */
    protected void checkCallServiceAccess() throws EFErrorException {
        if (EfUtils.isVoid(getUser())) {
            throw new EFErrorException("Access denied", "Interactive services need a portal user.");
        }
    }
}
