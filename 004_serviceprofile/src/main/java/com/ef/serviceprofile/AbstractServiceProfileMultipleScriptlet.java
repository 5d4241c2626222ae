package com.ef.serviceprofile;

import java.util.Arrays;

import com.ef.EfUtils;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

/**
 * Base for scriptlets acting on several profiles at once; the ids arrive in "profileIds" separated
 * by newlines, one id per line.
 */
public abstract class AbstractServiceProfileMultipleScriptlet
	extends AbstractServiceProfileScriptlet {

	/**
	 * the profile ids
	 */
	protected final String[] profileIds;

	/**
	 * Creates a new instance of the scriptlet.
	 * @param raldanor The init arguments
	 */
	public AbstractServiceProfileMultipleScriptlet(final ScriptletEnvironment raldanor) {

		super(raldanor);

		final String ids = getProperty("profileIds");
		// A void value leaves the ids null, and checkOptions then reports an error.
		if ( EfUtils.isVoid(ids) ) {
			profileIds = null;
		}
		else {
			profileIds = ids.split("\n");
		}
	}

	/**
	 * Checks the command line options.
	 */
	@Override
	protected final void checkOptions() {
		super.checkOptions();
		if ( profileIds == null ) {
			emitError(new ServiceProfileError("No profile id has been specified"));
		}
		else {
			// profile ids become file names, so they must not point outside the profile directory
			for ( final String id : profileIds ) {
				if ( id.contains("/") ) {
					emitError(new ServiceProfileError("The profile id is invalid"));
				}
			}
		}
		getLog().debug("Value of option (profileIds) is ("+Arrays.toString(profileIds)+")");
	}
}
