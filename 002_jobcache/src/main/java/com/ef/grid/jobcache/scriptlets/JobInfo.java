/*
 * Returns the details of one job, taking the job id, grid and optional cluster from the scriptlet
 * properties. Unless a grid error is already recorded or the update flag is off, it first
 * refreshes that job from the backend through invokeJobsProcache and stores it in the cache. It
 * then reads the job back from the cache and renders it with toGridML. A recorded grid error or a
 * parse error is kept in efError and raised only when the cache has no row for the job or its
 * composite status is not final. addExtraTagsAfterJoblist overrides an inherited method to append
 * a spooler tag for the job's owner.
 */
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
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.MissingConfigurationException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.owasp.encoder.Encode;

/**
 * Scriptlet to get job information from the job cache
 *
 */
public class JobInfo extends AbstractJobcacheScriptlet {

    /**
     * Property name for the refresh switch; it is package-private so other classes in this package
     * can refer to the same key.
     */
    static final String PARAM_UPDATECACHE = "updateCache";

    public JobInfo(ScriptletEnvironment scriptletEnvironment) {
        super(scriptletEnvironment);
    }

    /**
     *
     * @return Jobs information for user
     * @throws EFErrorException Job not in cache and cluster not accessible
     */
    public String run() throws EFErrorException {

        // Get domain and session parameters
        final String jobInfoSid = getNotEmptyProperty("GRID_JOBCACHE_JOB_INFO_SID");
        final String jobid = getNotEmptyProperty("jobid");
        final String grid = getNotEmptyProperty("grid");
        // An empty cluster is passed unchanged to every grid error check, procache call and cache
        // lookup below.
        final String cluster = getProperty("cluster", "");
        // Boolean.valueOf only accepts "true", ignoring case, so a value such as "yes" or "1"
        // turns the backend refresh off.
        final String updateCache = getProperty(PARAM_UPDATECACHE, "true");
        // Stays null unless a stored grid error or a parse error is found below; it is consulted
        // only after the cache has been read.
        EFError efError = null;

        // Try-with-resources closes the manager on the normal return and on every thrown
        // exception.
        try (JobcacheManager jobcacheManager = createJobcacheManager()) {

            // Obtain jobs from backend and store them in the job cache
            StringBuilder joblistSB = new StringBuilder();
            try {
                // When the grid already has an error on record, the backend is not queried at all
                // and only cached data is used.
                GridError gridError = getCurrentGridError(grid, cluster, jobcacheManager);
                if (gridError != null) {
                    efError = gridError.getEfError();
                    logDebugEFError(efError, grid, cluster);
                } else if (Boolean.valueOf(updateCache)) {
                    final Map<String, String> parameters = new HashMap<>();
                    parameters.put("jobid", jobid);

                    // The same builder is later passed to toGridML, so anything this call writes
                    // into it ends up in the result; if the refresh is skipped it stays empty.
                    final List<Job> jobs = invokeJobsProcache(jobInfoSid, grid, cluster, parameters, joblistSB);

                    getLog().info(String.format("Updating job (%s) from cluster (%s), job manager (%s)", jobid, cluster, grid));
                    jobcacheManager.addOrUpdateJobs(jobs);
                }
            } catch (GridParseErrorException gpee) {
                // Grid parsing error, keep the EF error and fall back to cached data
                efError = gpee.getEFError();
                // A parse error cancels only the refresh, so the lookup below still runs against
                // the existing cache rows.
                logDebugEFError(efError, grid, cluster);
            }

            // Retrieve previous stored jobs when JobInfo is invoked repeatedly until the job reaches the final status
            final List<Job> jobsResult = jobcacheManager.getJob(jobid, grid, cluster);

            // Consider only grid error if job not found
            if (jobsResult.size() == 0) {
                // With no cached row, the grid error is raised in preference to the generic
                // not-found error because it is the more specific cause.
                if (efError != null) {
                    logErrorEFError(efError, grid, cluster);
                    throw efError.toException();
                } else {
                    throw new EFError("Job info error", String.format("Job (%s) is not found", jobid)).toException();
                }
            }

            // A job in a final status is returned from the cache even when efError is set; a job
            // that is not final, with an error present, throws instead of showing a status that
            // could not be refreshed.
            final CompositeJobStatus status = CompositeJobStatusEvaluator.getCompositeStatus(jobsResult);
            if (!status.isFinalStatus() && efError != null) {
                logErrorEFError(efError, grid, cluster);
                throw efError.toException();
            }

            return toGridML(jobsResult, joblistSB, grid, cluster);

        } catch (MissingConfigurationException | UnauthorizedOperationException | JobcacheException exc) {
            // The one message is used for both the log entry and the exception, so both carry the
            // job, cluster and grid.
            String errmsg = String.format("Error getting info or updating cache for job (%s), cluster (%s), job manager (%s): %s", jobid, cluster, grid, exc.getMessage());
            getLog().error(errmsg, exc);
            throw new EFErrorException("Error retrieving job information from cache", errmsg);
        }
    }

    @Override
    protected void addExtraTagsAfterJoblist(List<Job> jobs, StringBuilder joblistSB) {
        // Expects a non-empty list, and only the first job decides whether the tag is added.
        Job job = jobs.get(0);
        // The current user comes first in the comparison, so a null owner gives false rather than
        // an exception.
        if ((getUser().equals(job.getOwner())) && !EfUtils.isVoid(job.getSpoolerUri())) {
            // The URI is escaped for an XML attribute because it is placed inside double quotes in
            // the emitted tag.
            joblistSB.append(String.format("<ef:show-spooler uri=\"%s\" compact=\"true\" />\n", Encode.forXmlAttribute(job.getSpoolerUri())));
        }
    }

}
