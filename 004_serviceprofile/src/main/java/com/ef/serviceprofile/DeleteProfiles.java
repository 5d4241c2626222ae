/*
 * Deletes the listed profiles of one service. It looks first for the current user's own copy and,
 * only when that copy is absent and the user may certify, for the certified copy in the service
 * directory. A single call therefore removes at most one file per id: when both copies exist, the
 * user's copy goes and the certified one stays. Counting and error reporting follow
 * CertifyProfiles, so any id left undeleted makes emitError end the process.
 */
package com.ef.serviceprofile;

import com.ef.EFSuccess;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.w3c.dom.Element;

public class DeleteProfiles
	extends AbstractServiceProfileMultipleScriptlet {

	/**
	 * <code>true</code> if the user enabled for certifying profiles
	 */
	private final boolean canCertify;

	/**
	 * Creates a new instance of the scriptlet.
	 * @param raldanor The init arguments
	 * @param canCertify <code>true</code> if the user enabled for certifying profiles
	 */
	public DeleteProfiles(final ScriptletEnvironment raldanor, final boolean canCertify) {
		super(raldanor);
		this.canCertify = canCertify;
	}

	/**
	 * Logs an error deleting a profile file
	 * @param profile the profile being deleted
	 * @param e the error
	 */
	private void logErrorDeletingFile(final String profile, final IOException e) {
		getLog().warn(
				"Error deleting profile ("+profile+") of service (//"+ agentId +"/"+ serviceId + ") for user (" + getUser() + ").",
				e);
	}

	@Override
	protected final Element runReal() {

		final String profilesDir = getProfilesDir();

		int count = 0;
		for ( final String p : profileIds ) {
			// Set only when one of the two deleteIfExists calls actually removed a file. The
			// warning below therefore fires for ids found nowhere or kept because of canCertify.
			boolean deleted = false;

			getLog().debug("Delete profile ("+p+") of service (//"+agentId+"/"+serviceId+") for user ("+getUser()+")");

			Path path = Paths.get(profilesDir, agentId, serviceId, getUser(), p + ".xml");
			try {
				// deleteIfExists returns false when nothing is at the path and throws for other
				// failures, which the catch logs without counting the id.
				if ( ! Files.deleteIfExists(path) ) {
					getLog().debug("Cannot delete file ("+path+") since it does not exist");
					// Without the certify right, the certified copy is left untouched and the id
					// counts as a failure.
					if ( canCertify ) {
						getLog().debug("User ("+getUser()+") can delete certified profiles");
						path = Paths.get(profilesDir, agentId, serviceId, p + ".xml");
						if ( ! Files.deleteIfExists(path) ) {
							getLog().debug("Cannot delete file ("+path+") since it does not exist");
						}
						else {
							getLog().debug("Deleted file ("+path+")");
							++count;
							deleted = true;
						}
					}
					else {
						getLog().debug("User ("+getUser()+") CANNOT delete certified profiles");
					}
				}
				else {
					getLog().debug("Deleted file ("+path+")");
					++count;
					deleted = true;
				}
				if ( ! deleted ) {
					getLog().warn("Cannot find profile file for profile ("+p+") of service (//"+agentId+"/"+serviceId+") for user ("+getUser()+").");
				}
			}
			catch ( final IOException ioe ) {
				logErrorDeletingFile(p, ioe);
			}
		}

		getLog().debug("Deleted ("+count+") profiles.");
		// Example: deleting ids a and b where only a existed gives count 1 and a shortfall of 1,
		// so the message ends in "one of the selected profiles".
		if ( count < profileIds.length ) {
			final String message = profileIds.length - count == 1 ?
					"one" :
					Integer.toString(profileIds.length - count);
			emitError(new ServiceProfileError("An error occurred deleting "+message+" of the selected profiles."));
		}

		final String message;
		if ( count == 1 ) {
			message = "The selected profile has been successfully deleted";
		}
		else {
			message = "The selected profiles have been successfully deleted";
		}

		return new EFSuccess(message).toElement();
	}
}
