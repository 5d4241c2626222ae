/*
 * Certifies the listed profiles of one service for the current user by moving each of the user's
 * own profile files up into the service directory, where ListProfiles marks it certified. The
 * parent's run() checks options first, and emitError exits the process, so profileIds is non-null
 * here and holds no id with a slash. A profile that is neither moved nor already certified ends
 * the process with an error instead of a return.
 */
package com.ef.serviceprofile;

import com.ef.EFSuccess;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.w3c.dom.Element;

public class CertifyProfiles
	extends AbstractServiceProfileMultipleScriptlet {

	/**
	 * Creates a new instance of the scriptlet.
	 * @param raldanor The init arguments
	 */
	public CertifyProfiles(final ScriptletEnvironment raldanor) {
		super(raldanor);
	}

	@Override
	protected final Element runReal() {

		final String profilesDir = getProfilesDir();

		// Counts profiles that end up certified, whether moved now or already found in the service
		// directory.
		int count = 0;
		for ( final String p : profileIds ) {

			getLog().debug("Certify profile ("+p+") of service (//"+agentId+"/"+serviceId+") for user ("+getUser()+")");

			final Path sourcePath = Paths.get(profilesDir, agentId, serviceId, getUser(), p + ".xml");
			final Path destPath = Paths.get(profilesDir, agentId, serviceId, p + ".xml");

			try {
				if ( Files.exists(sourcePath) ) {
					// REPLACE_EXISTING lets the user's copy overwrite an earlier certified profile
					// of the same name. Without it the move would throw, and the profile would
					// count as failed.
					Files.move(
							sourcePath,
							destPath,
							StandardCopyOption.REPLACE_EXISTING);
					getLog().debug("Profile file ("+sourcePath+") moved to ("+destPath+")");
					++count;
				}
				else {
					if ( Files.exists(destPath) ) {
						++count;
						getLog().debug("Profile ("+p+") of service (//"+agentId+"/"+serviceId+") for user ("+getUser()+") is already certified.");
					}
					else {
						getLog().warn("Cannot certify unknown profile ("+p+") of service (//"+agentId+"/"+serviceId+") for user ("+getUser()+").");
					}
				}
			}
			catch ( final IOException ioe ) {
				getLog().warn("Error certifying profile ("+p+") of service (//"+agentId+"/"+serviceId+") for user ("+getUser()+").", ioe);
			}
		}

		getLog().debug("Certified ("+count+") profiles.");
		// Example: with three ids and two counted, the shortfall of 1 is reported as "one"; with
		// one counted, it is reported as "2". emitError does not return, so the success message is
		// built only when every id was counted.
		if ( count < profileIds.length ) {
			final String message = profileIds.length - count == 1 ?
					"one" :
					Integer.toString(profileIds.length - count);
			emitError(new ServiceProfileError("An error occurred certifying "+message+" of the selected profiles."));
		}

		final String message;
		if ( count == 1 ) {
			message = "The selected profile has been successfully certified";
		}
		else {
			message = "The selected profiles have been successfully certified";
		}

		return new EFSuccess(message).toElement();
	}
}
