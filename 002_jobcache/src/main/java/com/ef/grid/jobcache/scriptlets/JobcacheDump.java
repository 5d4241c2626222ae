/*
 * Prints cached rows to standard output. run(table[, target]) resolves the table with getTableId.
 * For jobs it uses getTargetId to choose all jobs, jobs with a spooler or jobs without one, prints
 * a heading or an empty notice, then one line per job from its toString. For grid errors it prints
 * every stored error the same way. A single JobcacheManager serves the whole call.
 */
package com.ef.grid.jobcache.scriptlets;

import com.ef.grid.jobcache.GridError;
import com.ef.grid.jobcache.Job;
import com.ef.grid.jobcache.JobcacheException;
import com.ef.grid.jobcache.JobcacheManager;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.MissingConfigurationException;

import java.util.ArrayList;
import java.util.List;

/**
 * Scriptlet to print jobs' data or job's errors in gridErrors cache
 * The target can be specified when the table is jobs
 *
 */
public class JobcacheDump extends AbstractJobcacheAdminScriptlet {

    public JobcacheDump(ScriptletEnvironment raldanor) {
        super(raldanor);
    }

    public void run(String table)
            throws MissingConfigurationException, UnauthorizedOperationException, JobcacheException {

        // Delegates with a null target; how null maps to a TargetId is left to getTargetId.
        run(table, null);
    }

    public void run(String table, String target)
            throws MissingConfigurationException, UnauthorizedOperationException, JobcacheException {

        final TableId tableId = getTableId(table);

        try (JobcacheManager jobcacheManager = createJobcacheManager()) {

            switch (tableId) {

                case JOBS:

                    // Each case below assigns this list; the loop after the switch prints it.
                    List<Job> jobs = null;

                    // Check which rows affected
                    final TargetId targetId = getTargetId(target);

                    switch (targetId) {

                        case ALL:

                            jobs = jobcacheManager.getJobs();
                            // The heading is printed only when rows exist; an empty cache gives a
                            // single notice without a trailing newline.
                            System.out.printf(jobs.size() != 0 ? "All jobs in cache%n----------------------%n%n" : "Job cache is empty");
                            break;

                        case SPOOLER:

                            jobs = jobcacheManager.getJobsWithSpooler();
                            System.out.printf(jobs.size() != 0 ? "Jobs with spooler in cache%n-------------------------------%n%n" : "No job with spooler in cache");
                            break;

                        case NOSPOOLER:

                            jobs = jobcacheManager.getJobsWithoutSpooler();
                            System.out.printf(jobs.size() != 0 ? "Jobs without spooler in cache%n----------------------------------%n%n" : "No job without spooler in cache");
                            break;

                        // Any other target gets an empty list, so no heading and no rows are
                        // printed.
                        default:

                            jobs = new ArrayList<> ();
                            break;
                    }

                    for (Job j : jobs) {
                        System.out.printf("%s%n", j);
                    }

                    break;

                case GRIDERRORS:

                    // The target is ignored here; all grid errors are always listed.
                    final List<GridError> gridErrors = jobcacheManager.getGridErrors();
                    if (gridErrors.size() != 0) {
                        System.out.printf("All grid errors in cache%n-----------------------------%n%n");
                        for (GridError gridError : gridErrors) {
                            System.out.printf("%s%n", gridError);
                        }
                    } else {
                        System.out.print("No grid errors in cache");
                    }

                    break;
            }
        }
    }
}
