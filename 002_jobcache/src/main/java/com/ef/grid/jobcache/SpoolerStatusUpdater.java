/*
 * Updates the "EF_SPOOLER_STATUS" metadata of spoolers whose "EF_SPOOLER_REQUIRE_STATUS" metadata
 * parses as true. A spooler whose status service URI EfUtils.isVoid accepts gets its status
 * computed from its cached jobs, but only when the GRID_USE_JOBCACHE property is true. A spooler
 * with a service URI instead has that service run as the spooler's user, with the spooler URIs
 * passed newline-separated in a "spoolerUris" parameter. The collection variant skips spoolers
 * with no logged-in owner or guest and groups service spoolers so that each group makes one call;
 * the single-spooler variant does neither.
 */
package com.ef.grid.jobcache;

import com.ef.EfUtils;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;
import com.raldanor.repository.SpoolerDetails;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Perform spoolers status update with provided values
 * 
 *         
 */
public class SpoolerStatusUpdater {
	/**
	 * Scripting environment that supplies sessions, environment properties, loggers and execution
	 * of services as a given user.
	 */
	private final ScriptletEnvironment raldanor;

	public SpoolerStatusUpdater(final ScriptletEnvironment raldanor) {
		this.raldanor = raldanor;
	}

	private ScriptletEnvironment raldanor() {
		return this.raldanor;
	}

	/**
	 * Calculate and update spooler status.
	 *             
	 */
	public void updateStatus(final JobcacheManager jobcacheManager, final Collection<SpoolerDetails> spoolers)
			throws JobcacheException, UnauthorizedOperationException {

		// Null arguments are rejected up front; an empty collection passes and results in no
		// updates and no service calls.
		if ((jobcacheManager == null) || (spoolers == null)) {
			throw new IllegalArgumentException(String.format("At least one invalid argument: jobcacheManager(%s), spooler (%s)",
															 jobcacheManager,
															 spoolers));
		}

		//Get logged in users
		Set<String> loggedUsers = raldanor().getSessions().loggedUsers();

		// Keyed by owner name concatenated with service URI, so owner "u" with URI "svc" gives key
		// "usvc"; one user with two different services gets two groups and two service calls.
		Map<String, List<SpoolerDetails>> customServiceSpoolers = new HashMap<String, List<SpoolerDetails>>();

		for (SpoolerDetails spooler : spoolers) {
			if (isSpoolerRequiringStatus(spooler)) {

				// Check that at least one of associated users is logged in
				if (isUserLoggedIn(loggedUsers, spooler)) {
					// Read before updateStatusDefault changes it, so the debug message can show
					// the value that was replaced.
					String previousStatus = spooler.getMetadata("EF_SPOOLER_STATUS");
					String spoolerStatusServiceUri = spooler.getMetadata("EF_SPOOLER_STATUS_SERVICE_URI");
					if (EfUtils.isVoid(spoolerStatusServiceUri)) {
						if (isJobcacheEnabled()) {
							updateStatusDefault(spooler, jobcacheManager);

							if (getLog().isDebugEnabled()) {
								getLog()
									.debug(String
										.format("Updating spooler (%s) owner (%s), metadata %s to (%s). Previous value (%s)",
												spooler.getUri(),
												spooler.getUser(),
												"EF_SPOOLER_STATUS",
												spooler.getMetadata("EF_SPOOLER_STATUS"),
												previousStatus));
							}
						}
					} else {
						// Pick custom service for the user
						final String userServiceKey = spooler.getUser() + spoolerStatusServiceUri;
						// Spoolers in one group share owner and service URI, so the group's first
						// spooler later stands for the whole group.
						addElementTo(customServiceSpoolers, userServiceKey, spooler);
					}
				}
			} else {
				getLog()
					.debug("Spooler (" + spooler.getUri() + ") does not require status update");
			}
		}

		// Update the spooler status with custom service
		updateCustomServiceSpoolers(customServiceSpoolers);
	}

	/**
	 * Every list here holds at least one spooler, because addElementTo only creates lists with an
	 * element in them, so get(0) cannot fail on an empty list.
	 */
	private void updateCustomServiceSpoolers(final Map<String, List<SpoolerDetails>> customServiceSpoolers)
			throws UnauthorizedOperationException {

		for (List<SpoolerDetails> userSpoolers : customServiceSpoolers.values()) {

			SpoolerDetails spooler0 = userSpoolers.get(0);
			String spoolerStatusServiceUri = spooler0.getMetadata("EF_SPOOLER_STATUS_SERVICE_URI");
			// The SDF is taken from the first spooler only; other spoolers in the same group do
			// not affect it.
			String spoolerStatusSdf = spooler0.getMetadata("EF_SPOOLER_STATUS_SERVICE_SDF");
			String username = spooler0.getUser();

			// Each URI is followed by '\n', so URIs a and b give the parameter "a\nb\n".
			StringBuilder sb = new StringBuilder();
			for (SpoolerDetails spooler : userSpoolers) {
				sb.append(spooler.getUri()).append('\n');
			}
			Map<String, String> params = new HashMap<String, String>();
			params.put("spoolerUris", sb.toString());

			// An UnauthorizedOperationException thrown here ends the loop, so any groups not yet
			// visited get no service call.
			raldanor().executeAsUser(username, spoolerStatusSdf, spoolerStatusServiceUri, params);

			if (getLog().isDebugEnabled()) {
				getLog()
					.debug(String
						.format("Updating spoolers for user (%s) using custom service (%s). List of spoolers: %s",
								username,
								spoolerStatusServiceUri,
								sb));
			}
		}
	}

	/**
	 * Appends value to the list under key, creating a one-element list for a new key; within a
	 * list, order follows the order of the calls.
	 */
	private static <T> void addElementTo(final Map<String, List<T>> listMap,
										 final String key,
										 final T value) {
		if (listMap.containsKey(key)) {
			listMap.get(key).add(value);
		} else {
			List<T> list = new ArrayList<T>();
			list.add(value);
			listMap.put(key, list);
		}
	}

	/**
	 * Calculate and update spooler status
	 *             
	 */
	public void updateStatus(final JobcacheManager jobcacheManager, final SpoolerDetails spooler)
			throws JobcacheException, UnauthorizedOperationException {

		// Unlike the collection variant, this one does not check whether the owner or a guest is
		// logged in.
		if ((jobcacheManager == null) || (spooler == null)) {
			throw new IllegalArgumentException(String.format("At least one invalid argument: jobcacheManager(%s), spooler (%s)",
															 jobcacheManager,
															 spooler));
		}

		if (isSpoolerRequiringStatus(spooler)) {
			String prevSpoolerStatus = spooler.getMetadata("EF_SPOOLER_STATUS");
			String spoolerStatusServiceUri = spooler.getMetadata("EF_SPOOLER_STATUS_SERVICE_URI");

			boolean doLogSpoolerUpdate = false;

			if (EfUtils.isVoid(spoolerStatusServiceUri)) {
				if (isJobcacheEnabled()) {
					updateStatusDefault(spooler, jobcacheManager);
					doLogSpoolerUpdate = true;
				}
			} else {
				String statusServiceSdf = spooler.getMetadata("EF_SPOOLER_STATUS_SERVICE_SDF");

				HashMap<String, Object> params = new HashMap<String, Object>();
				// Same format as the grouped call: the single URI with a trailing newline.
				params.put("spoolerUris", spooler.getUri() + '\n');
				raldanor().executeAsUser(spooler.getUser(), statusServiceSdf, spoolerStatusServiceUri, params);
				doLogSpoolerUpdate = true;
			}

			// Logged at info level only when an update was attempted; with no service URI and
			// jobcache disabled nothing is written.
			if (getLog().isInfoEnabled() && doLogSpoolerUpdate) {
				getLog()
					.info(String
						.format("Updating spooler (%s), metadata %s to (%s). Previous value (%s)",
								spooler.getUri(),
								"EF_SPOOLER_STATUS",
								spooler.getMetadata("EF_SPOOLER_STATUS"),
								prevSpoolerStatus));
			}

		} else {
			getLog().debug("Spooler (" + spooler.getUri() + ") does not require status update");
		}
	}

	/**
	 * Update spooler status by performing calculation.
	 *             
	 */
	private void updateStatusDefault(final SpoolerDetails spooler, final JobcacheManager jobcacheManager)
			throws JobcacheException {
		// The status changes only if the spooler has jobs; with no jobs the existing metadata is
		// left as it is.
		List<Job> jobs = jobcacheManager.getJobsWithSpooler(spooler.getUri());
		if (!jobs.isEmpty()) {
			String prevSpoolerStatus = spooler.getMetadata("EF_SPOOLER_STATUS");
			String spoolerStatus = CompositeJobStatusEvaluator.getCompositeStatus(jobs).name();
			// Writing only on a change avoids a setMetadata call when the composite status equals
			// the stored one.
			if (!spoolerStatus.equals(prevSpoolerStatus)) {
				spooler.setMetadata("EF_SPOOLER_STATUS", spoolerStatus);
			}
		}
	}

	/**
	 * Check if spooler owner or any of guests are logged in EF session
	 * @param loggedUsers EF session names
	 * @param spoolerDetails spooler details
	 * @return true if at least one of users is logged in
	 */
	private boolean isUserLoggedIn(final Set<String> loggedUsers, final SpoolerDetails spoolerDetails) {
		String owner = spoolerDetails.getUser();
		// Guests are checked only when the owner is not among the logged users.
		boolean isOwnerLoggedIn = loggedUsers.contains(owner);
		boolean isUserLoggedIn;

		if (isOwnerLoggedIn) {
			isUserLoggedIn = true;
			getLog().debug("Owner " + owner + " is logged in");
		} else {
			isUserLoggedIn = !Collections.disjoint(spoolerDetails.getGuestUsers(), loggedUsers);
			getLog().debug("Guest is logged in");
		}

		return isUserLoggedIn;
	}

	private boolean isSpoolerRequiringStatus(final SpoolerDetails spooler) {
		// Boolean.parseBoolean is true only for "true" in any letter case, so missing (null)
		// metadata yields false.
		return Boolean.parseBoolean(spooler.getMetadata("EF_SPOOLER_REQUIRE_STATUS"));
	}

	private boolean isJobcacheEnabled() {
		// Read on each call, so a change to the GRID_USE_JOBCACHE property applies to the next
		// spooler processed.
		return Boolean.parseBoolean(raldanor().getEnvironment().getProperty("GRID_USE_JOBCACHE"));
	}

	/**
	 * Returns the Logger used internally.
	 *             
	 */
	protected Log getLog() {
		// The logger is named after the runtime class, so a subclass logs under its own name.
		return raldanor().getLog(getClass().getName());
	}
}
