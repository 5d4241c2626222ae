/*
 * Base class for scriptlets that need a client picked by cluster id. It holds a client factory,
 * either built from the environment or passed in, and offers shared helpers: the dcvsm log
 * channel, mandatory properties, and client lookup that turns an empty result into a scriptlet
 * error.
 */
package com.quaronia.dcvsm;

import com.ef.AbstractScriptlet;
import com.ef.EfUtils;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;
import com.quaronia.dcvsm.client.SMClient;
import com.quaronia.dcvsm.client.SMClientFactory;

import java.util.Optional;

public abstract class AbstractSMScriptlet extends AbstractScriptlet {
	
	private final SMClientFactory smClientFactory;

	public AbstractSMScriptlet(final ScriptletEnvironment raldanor) {
		super(raldanor);
		this.smClientFactory = new SMClientFactory(raldanor());
	}


	/**
	 * Uses the given factory instead of building one. It is not checked for null.
	 */
	public AbstractSMScriptlet(final ScriptletEnvironment raldanor, SMClientFactory smClientFactory) {
		super(raldanor);
		this.smClientFactory = smClientFactory;
	}


	protected final Log getLog() {
		return raldanor().getLog("dcvsm");
	}

	
	/**
	 * Throws IllegalArgumentException rather than EFErrorException when EfUtils.isVoid reports the
	 * value as void. Otherwise the value is returned unchanged.
	 */
	protected final String getRequiredProperty(String key) {
		final String value = getProperty(key);
		if(EfUtils.isVoid(value)) {
			throw new IllegalArgumentException(String.format("Parameter (%s) cannot be empty.", key));
		}
		
		return value;
	}
	
	/**
	 * errorTile becomes the first argument of the EFErrorException raised when the factory returns
	 * an empty Optional. The message is logged on the dcvsm channel before the throw.
	 */
	protected final SMClient getClient(String clusterId, String errorTile) throws EFErrorException {
		Optional<SMClient> clientOpt = smClientFactory.getClient(clusterId);
		if(!clientOpt.isPresent()) {
			final String msg = String.format("Failed to create client for Cluster %s", clusterId);
			getLog().error(msg);
			throw new EFErrorException(errorTile, msg);
		}
		
		return clientOpt.get();
	}
}
