package com.ef;

import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;

/**
 * Base of the scriptlets: the host creates one per request with its environment and calls one of its methods.
 * Request parameters and settings are read with getProperty.
 */
public class AbstractScriptlet {

	private final ScriptletEnvironment raldanor;

	public AbstractScriptlet(final ScriptletEnvironment raldanor) {
		this.raldanor = raldanor;
	}

	protected ScriptletEnvironment raldanor() {
		return raldanor;
	}

	/** The log named after the scriptlet class; subclasses name their plug-in's log. */
	protected Log getLog() {
		return raldanor.getLog(getClass().getName());
	}

	/** The request parameter or setting, or null. */
	protected String getProperty(final String key) {
		return raldanor.getEnvironment().getProperty(key);
	}

	protected String getProperty(final String key, final String defaultValue) {
		return raldanor.getEnvironment().getProperty(key, defaultValue);
	}

	/** The user the request runs for. */
	protected String getUser() {
		return getProperty("EF_USER");
	}

	/** Scriptlets that the host runs through run() override it with their own result type. */
	public Object run() throws Exception {
		throw new UnsupportedOperationException(getClass().getName() + " has no run()");
	}
}
