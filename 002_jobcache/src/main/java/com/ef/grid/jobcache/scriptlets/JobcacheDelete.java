/*
 * Drops every job cache table through a DatabaseManager that is opened for the call and closed by
 * try-with-resources.
 */
package com.ef.grid.jobcache.scriptlets;

import com.ef.grid.jobcache.DatabaseManager;
import com.ef.grid.jobcache.JobcacheException;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.MissingConfigurationException;

/**
 * Scriptlet to delete all the cache tables of the active database
 *
 */
public class JobcacheDelete extends AbstractJobcacheAdminScriptlet {

    public JobcacheDelete(ScriptletEnvironment raldanor) {
        super(raldanor);
    }

    public void run()
            throws MissingConfigurationException, UnauthorizedOperationException, JobcacheException {

        try (DatabaseManager manager = createDatabaseManager()) {
            manager.deleteTables();
            // Printed only when deleteTables returns without throwing.
            System.out.print("Job cache tables deleted successfully");
        }
    }
}
