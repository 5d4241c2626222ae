/*
 * Removes entries from the job cache in two ways. run() with no arguments reads newline-separated
 * job ids, a grid and an optional cluster from the properties, deletes each job that exists and
 * prints what was removed or a not-found line. run(table[, target]) resolves its arguments through
 * getTableId and getTargetId and then empties the jobs table, deletes only jobs without a spooler,
 * or empties the grid errors table. Each branch opens its own JobcacheManager or DatabaseManager
 * and closes it with try-with-resources.
 */
package com.ef.grid.jobcache.scriptlets;

import com.ef.grid.jobcache.DatabaseManager;
import com.ef.grid.jobcache.Job;
import com.ef.grid.jobcache.JobcacheException;
import com.ef.grid.jobcache.JobcacheManager;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.MissingConfigurationException;

import java.util.List;

/**
 * Scriptlet to remove jobs from the cache
 *
 */
public class JobcacheClean extends AbstractJobcacheAdminScriptlet {

    public JobcacheClean(ScriptletEnvironment raldanor) {
        super(raldanor);
    }

    public void run()
            throws MissingConfigurationException, UnauthorizedOperationException, JobcacheException {

        // Domain parameters
        final String jobids = getNotEmptyProperty("jobid");
        final String grid = getNotEmptyProperty("grid");
        final String cluster = getProperty("cluster", "");

        try (JobcacheManager jobcacheManager = createJobcacheManager()) {

            // Takes one id per line: "12\n34" gives "12" and "34"; trailing empty entries are
            // dropped by split.
            for (final String jobid : jobids.split("\n")) {
                // Check from database if job exists before deleting it
                final List<Job> jobs = jobcacheManager.getJob(jobid, grid, cluster);
                // The lookup comes before the delete so that the printed list shows exactly the
                // rows that were removed; with no match the delete is skipped.
                if (jobs.size() != 0) {
                    jobcacheManager.deleteJob(jobid, grid, cluster);
                    System.out.printf("Following job(s) deleted successfully:%n%n");
                    for (Job job : jobs) {
                        System.out.printf("%s%n", job);
                    }
                } else {
                    System.out.printf("No such job id(%s) jobManager(%s) clusterId(%s) )", jobid, grid, cluster);
                }
            }
        }
    }
    public void run(String table)
            throws MissingConfigurationException, UnauthorizedOperationException, JobcacheException {

        // Passes null as the target; what that selects is left to getTargetId.
        run(table, null);
    }


    public void run(String table, String target)
            throws MissingConfigurationException, UnauthorizedOperationException, JobcacheException {

        final TableId tableId = getTableId(table);

        switch (tableId) {

            case JOBS:

                // Check table which rows are affected
                final TargetId targetId = getTargetId(target);

                // Only ALL and NOSPOOLER are handled; any other target value does nothing and
                // prints nothing.
                switch (targetId) {

                    case ALL:

                        // ALL empties the whole table through the DatabaseManager rather than
                        // deleting jobs one at a time.
                        try (DatabaseManager dbManager = createDatabaseManager()) {
                            dbManager.emptyTable(DatabaseManager.DatabaseTable.JOBS_TABLE);
                            System.out.print("All jobs successfully removed from cache");
                        }

                        break;

                    case NOSPOOLER:

                        try (JobcacheManager jobcacheManager = createJobcacheManager()) {
                            jobcacheManager.deleteJobsWithoutSpooler();
                            System.out.print("Jobs without spooler successfully removed from cache");
                        }

                        break;
                }

                break;

            // The target argument plays no part for grid errors; the whole table is emptied.
            case GRIDERRORS:

                try (DatabaseManager dbManager = createDatabaseManager()) {
                    dbManager.emptyTable(DatabaseManager.DatabaseTable.GRID_ERRORS_TABLE);
                    System.out.print("All grid errors successfully removed from cache");
                }

                break;
        }
    }
}
