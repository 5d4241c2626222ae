package com.quaronia.dcvsm;

import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.io.File;

/**
 * Helpers of the DCV Session Manager plug-in.
 */
public final class Utils {

	private Utils() {
	}

	/**
	 * The clusters' connection settings (DCVSM_CLUSTER_&lt;id&gt;_* keys, with the credentials, so kept
	 * out of the .efconf files the environment is made of): $EF_ROOT/plugins/dcvsm/conf/dcvsm.clusters.properties.
	 */
	public static File getDcvSmClustersProps(final ScriptletEnvironment raldanor) {
		return new File(raldanor.getEnvironment().getProperty("EF_ROOT"), "plugins/dcvsm/conf/dcvsm.clusters.properties");
	}
}
