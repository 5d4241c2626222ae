/*
 * Prints the database version this code requires, taken from Version.getCurrent, beside the
 * version recorded in the database.
 */
package com.ef.grid.jobcache.scriptlets;

import com.ef.grid.jobcache.DatabaseManager;
import com.ef.grid.jobcache.JobcacheException;
import com.ef.grid.jobcache.Version;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.MissingConfigurationException;

/**
 * Scriptlet to print the required and the stored version of the database
 *
 */
public class JobcacheVersion extends AbstractJobcacheAdminScriptlet {

    public JobcacheVersion(ScriptletEnvironment raldanor) {
        super(raldanor);
    }

    public void run()
            throws MissingConfigurationException, UnauthorizedOperationException, JobcacheException {

        // The stored version is read before anything is printed, so if the read fails neither line
        // appears.
        try (DatabaseManager databaseManager = createDatabaseManager()) {

            // Get stored version
            final String storedVersion = databaseManager.getStoredVersion();

            // Show current version
            System.out.println("Current version (required): " + Version.getCurrent());

            // Show stored version
            System.out.print("Stored version (in use): " + storedVersion);
        }
    }
}
