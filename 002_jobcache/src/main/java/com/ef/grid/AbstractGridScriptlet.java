package com.ef.grid;

import com.ef.EfUtils;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;

/**
 * Base of the grid plug-in's scriptlets: the host creates one per request with its environment and calls its run
 * method. Request parameters and settings are read with getProperty.
 */
public abstract class AbstractGridScriptlet {

	private final ScriptletEnvironment raldanor;

	protected AbstractGridScriptlet(final ScriptletEnvironment raldanor) {
		this.raldanor = raldanor;
	}

	protected ScriptletEnvironment raldanor() {
		return raldanor;
	}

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

	/** The request parameter or setting; an IllegalArgumentException when it is unset or blank. */
	protected String getNotEmptyProperty(final String key) {
		final String value = getProperty(key);
		if (EfUtils.isVoid(value)) {
			throw new IllegalArgumentException("Missing or empty parameter (" + key + ")");
		}
		return value;
	}

	/** The user the request runs for. */
	protected String getUser() {
		return getProperty("EF_USER");
	}
}
