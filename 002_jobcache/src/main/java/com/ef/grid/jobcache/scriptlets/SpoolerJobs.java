package com.ef.grid.jobcache.scriptlets;

import com.ef.EFError;
import com.ef.EfUtils;
import com.ef.grid.jobcache.CompositeJobStatus;
import com.ef.grid.jobcache.CompositeJobStatusEvaluator;
import com.ef.grid.jobcache.GridError;
import com.ef.grid.jobcache.GridParseErrorException;
import com.ef.grid.jobcache.Job;
import com.ef.grid.jobcache.JobcacheException;
import com.ef.grid.jobcache.JobcacheManager;
import com.ef.grid.jobcache.SpoolerStatusUpdater;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.MissingConfigurationException;
import com.raldanor.repository.SpoolerDetails;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Scriptlet invoked when connecting to a spooler to evaluate the spooler jobs
 * for cache update. 
 */
public class SpoolerJobs extends AbstractJobcacheScriptlet {

    // Parameters for the SPOOLER_JOBS_SID service 
    static final String PARAM_SPOOLERDIR = "spoolerdir";

    // Properties in the service configuration
    static final String PARAM_SPOOLER_JOBS_SID = "SPOOLER_JOBS_SID";

    // ----------------------------------------------------------------
    // Public operations
    // ----------------------------------------------------------------

    public SpoolerJobs(ScriptletEnvironment scriptletEnvironment) {
        super(scriptletEnvironment);
    }    

    //-----------------------
    // Scriptlet operations
    //-----------------------
    
    /**
     * Invoked every time when a session is connected to a folder of a spooler. 
     * @return the GridML of jobs from the spooler updated 
     * @throws EFErrorException if an error occurs
     */
    public String run() throws EFErrorException {
        // Read scriptlet parameters
        String spoolerJobsSid = getNotEmptyProperty(PARAM_SPOOLER_JOBS_SID);
        // spoolerdir is read with getProperty, not getNotEmptyProperty, so it is not checked for
        // emptiness here.
        String spoolerdir = getProperty(PARAM_SPOOLERDIR);
        String grid = getNotEmptyProperty("grid");
        String cluster = getProperty("cluster", "");

        // This URI is stamped on the fresh jobs and later used to query the cache, so both sides
        // must build it the same way.
        String spoolerUri = "spooler://" + spoolerdir;

        try (JobcacheManager jobcacheManager = createJobcacheManager() ) {
            StringBuilder joblistSB = new StringBuilder();
            // efError holds either the cached grid error or a fresh parse error; procacheEfError
            // holds only a fresh parse error from this call.
            EFError efError = null;
            EFError procacheEfError = null;
            //Invoke the procache to read from the job scheduler the actual jobs in the spooler  
            try {
                // A cached grid error skips the procache call entirely, so no new jobs are read
                // and joblistSB stays empty.
                GridError gridError = getCurrentGridError(grid, cluster, jobcacheManager);
                if (gridError != null) {
                    //Use the error cached from last updates.
                    efError = gridError.getEfError();
                    logDebugEFError(efError, grid, cluster);
                } else {
                    Map<String, String> parameters = new HashMap<String, String>();
                    parameters.put(PARAM_SPOOLERDIR, spoolerdir);
                    List<Job> jobs = invokeJobsProcache(spoolerJobsSid, grid, cluster, parameters, joblistSB);
                    getLog().info(String.format("Updating (%d) jobs for spooler (%s) from cluster (%s), job manager (%s)",
                            jobs.size(), spoolerdir, cluster, grid));
                    //Set the spooler to the just read jobs
                    for (Job job:jobs) {
                        // The spooler URI must be set before the upsert so getJobsWithSpooler
                        // below finds these jobs.
                        job.setSpoolerUri(spoolerUri);
                    }
                    //Update the cache
                    jobcacheManager.addOrUpdateJobs(jobs);
                }          
            } catch (GridParseErrorException exc) {
                // Both variables are set, so a fresh failure can raise either at the empty-spooler
                // check or at the non-final check.
                efError = procacheEfError = exc.getEFError();
                logDebugEFError(procacheEfError, grid, cluster);
            }

            //Continue with the cached list of jobs for the spooler
            List<Job> spoolerJobs = jobcacheManager.getJobsWithSpooler(grid, cluster, spoolerUri);

            //Do not propagate errors if there are jobs in the spooler
            if (spoolerJobs.size() == 0 && procacheEfError != null) {
                // A fresh failure is raised only when the cache holds no jobs at all for this
                // spooler.
                logErrorEFError(procacheEfError, grid, cluster);
                throw procacheEfError.toException();
            } else {
                CompositeJobStatus status = CompositeJobStatusEvaluator.getCompositeStatus(spoolerJobs);
                // Any error, cached or fresh, is raised only while the spooler jobs are not in a
                // final status; finished spoolers still return their cached jobs.
                if (!status.isFinalStatus() && efError != null) {
                    logErrorEFError(efError, grid, cluster);
                    throw efError.toException();
                }
            }
            
            // Set the required status flag
            SpoolerDetails spooler = raldanor().getSpooler(spoolerUri);
            // The flag is written only when the metadata is void, so an existing value is kept.
            // TriggerSpoolerStatus selects spoolers whose flag equals "true".
            if (spooler != null && EfUtils.isVoid(spooler.getMetadata("EF_SPOOLER_REQUIRE_STATUS"))) {
              spooler.setMetadata("EF_SPOOLER_REQUIRE_STATUS", "true");
            }
            // The spooler can be null here when the repository does not know the URI; it is passed
            // on as is.
            new SpoolerStatusUpdater(raldanor()).updateStatus(jobcacheManager, spooler);

            // joblistSB is filled only when the procache ran in this call.
            return toGridML(spoolerJobs, joblistSB, grid, cluster);
        } catch (MissingConfigurationException | UnauthorizedOperationException | JobcacheException exc) {
            String errmsg = String.format("Error getting info or updating cache for jobs in spooler (%s), cluster (%s), job manager (%s): %s",
                    spoolerdir, cluster, grid, exc.getMessage());
            // The original exception and its stack trace are only logged; the thrown error carries
            // just the message.
            getLog().error(errmsg, exc);
            throw new EFErrorException("Error updating cache for spooler", errmsg);
        }
    }


}
