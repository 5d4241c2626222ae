package com.ef.serviceprofile;

import com.ef.AbstractScriptlet;
import com.ef.EFError;
import com.ef.EfUtils;
import com.ef.XMLUtils;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;

import org.w3c.dom.Element;

/**
 * Base class for profile related tasks.
 */
public abstract class AbstractServiceProfileScriptlet
	extends AbstractScriptlet{

	/**
	 * the agent id
	 */
	protected final String agentId;

	/**
	 * the service id
	 */
	protected final String serviceId;

	/**
	 * Creates a new instance of the scriptlet.
	 * @param raldanor The init arguments
	 */
	public AbstractServiceProfileScriptlet(final ScriptletEnvironment raldanor) {
		super(raldanor);
		agentId = getProperty("agentId");
		serviceId = getProperty("serviceId");
	}

	/**
	 * Convenience method to get the 'serviceprofile' log.
	 * @return The log
	 */
	protected final Log getLog() {
		return raldanor().getLog("serviceprofile");
	}

	/**
	 * Performs a controlled abort, producing an XML error element.
	 *
	 * @param error The error
	 */
	protected final void emitError(final EFError error) {
		// emitError never returns normally, because System.exit(1) ends the process. Callers rely
		// on code after the call not running.
		getLog().debug("Emitting error ("+error.toString()+")");
		try {
			System.err.println( XMLUtils.nodeToString (error.toElement()) );
		}
		catch ( final Exception ex ) {
			System.err.println ( error.toString() );
		}
		System.exit(1);
	}


	/**
	 * Checks the command line options.
	 */
	protected void checkOptions() {
		// check that the agent id has been specified
		if ( EfUtils.isVoid(agentId) || agentId.contains("/") || "..".equals(agentId) ) {
			// The agent and service ids become directory names under the profiles directory, so an
			// id containing a slash or equal to ".." is refused.
			emitError(new ServiceProfileError("The agent id has not been specified or is invalid"));
		}
		getLog().debug("Value of option (agentId) is ("+agentId+").");

		// check that the service id has been specified
		if ( EfUtils.isVoid(serviceId) || serviceId.contains("/") || "..".equals(serviceId) ) {
			emitError(new ServiceProfileError("The service id has not been specified or is invalid"));
		}
		getLog().debug("Value of option (serviceId) is ("+serviceId+").");
	}


	/**
	 * Return the directory containing all the service profiles on disk.
	 *
	 * @return the directory
	 */
	protected String getProfilesDir() {
		// EF_SERVICEPROFILE_DIR overrides the default; otherwise profiles live in
		// ".serviceprofiles" under the repository directory.
		String profilesDir = getProperty("EF_SERVICEPROFILE_DIR");
		if ( EfUtils.isVoid(profilesDir) ) {
			getLog().debug("EF_SERVICEPROFILE_DIR conf parameter not defined, fallback to default value");
			profilesDir = System.getProperty("ef.repository.dir");
			profilesDir += "/.serviceprofiles";
		}
		getLog().debug("Profiles Dir: "+profilesDir);
		return profilesDir;
	}

	/**
	 * this method will be called after options have been checked.
	 * @return the response element
	 */
	protected abstract Element runReal();

	/**
	 * Invokes the {@link #checkOptions()} and the {@link #runReal()} methods in
	 * sequence.
	 * @return the response element
	 */
	public final Element run() {
		// Options are always checked first, so runReal implementations may assume valid ids. A
		// failed check exits before runReal is reached.
		checkOptions();
		return runReal();
	}
}
