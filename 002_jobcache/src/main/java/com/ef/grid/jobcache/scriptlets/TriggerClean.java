package com.ef.grid.jobcache.scriptlets;

import com.ef.grid.jobcache.Job;
import com.ef.grid.jobcache.JobcacheException;
import com.ef.grid.jobcache.JobcacheManager;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.MissingConfigurationException;
import com.raldanor.repository.SpoolerDetails;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

/**
 * Trigger scriptlet performing clean
 */
public class TriggerClean extends AbstractJobcacheScriptlet {

    public TriggerClean(ScriptletEnvironment scriptletEnvironment) {
        super(scriptletEnvironment);
    }

    //-----------------------
    // Scriptlet operations
    //-----------------------

    public void run() throws MissingConfigurationException, UnauthorizedOperationException, JobcacheException {

        // When the cache is disabled nothing is cleaned and nothing is logged.
        if (!isCacheEnabled()) {
            //In this case the cache update does not occur
            return;
        }

        getLog().info("BEGIN");

        // Every failure inside this block is logged and swallowed, so the trigger does not fail
        // for a cleanup error.
        try ( JobcacheManager jobcacheManager = createJobcacheManager() ) {

            //Remove the spooler references from jobs linked to spoolers that no longer exist
            checkJobsWithSpooler(jobcacheManager);

            // Orphaned spooler references are cleared first, so those jobs can already be deleted
            // in this same run if they are old enough.
            long nrJobsBefore = jobcacheManager.getJobsCount();
            // With a timeout of 86,400,000 ms (one day), jobs last stamped more than a day before
            // now are deleted.
            long timeThreshold = System.currentTimeMillis() - getJobDestroyTimeoutMillis();

            //Delete entries from the database, but the jobs with spooler set
            jobcacheManager.deleteJobsWithoutSpoolerOlderThan(timeThreshold);

            if (getLog().isInfoEnabled()) {
                // The count is queried again after the delete to give the before/after figures.
                getLog().info(String.format("Removing jobs whose timestamp is older than (%d) - (%s). Nr jobs before (%d), nr jobs after (%d).",
                        timeThreshold, new Date(timeThreshold), nrJobsBefore, jobcacheManager.getJobsCount()));
            }

        } catch (Throwable t) {
            getLog().error("Error in the processing", t);
        }
        getLog().info("END");
    }


    /**
     * Removes the spooler references from jobs whose spooler is unknown. Without the reference
     * they become standard jobs that are removed once the timeout expires.
     * @param jobcacheManager the job cache manager
     * @throws JobcacheException
     */
    private void checkJobsWithSpooler(JobcacheManager jobcacheManager)
            throws JobcacheException {
        List<Job> allJobs = jobcacheManager.getJobsWithSpooler();

        List<Job> jobsToUpdate = new ArrayList<Job>();
        for (Job job: allJobs) {
            // One repository lookup per job linked to a spooler.
            SpoolerDetails spooler = raldanor().getSpooler(job.getSpoolerUri());
            if (spooler == null) {
                jobsToUpdate.add(job);
            }
        }
        //Update the list of required jobs, by setting the spooler to null
        if (jobsToUpdate.size() > 0) {
            // Skipped when every referenced spooler still exists.
            jobcacheManager.removeSpoolerFromJobs(jobsToUpdate);
            if (getLog().isWarnEnabled()) {
                getLog().warn("Spooler references have been cleaned from jobs (" + jobsToUpdate + ")");
            }
        }
    }

}
