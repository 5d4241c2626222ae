package com.ef.grid.jobcache.scriptlets;

import com.ef.EfUtils;
import com.ef.grid.jobcache.Job;
import com.ef.grid.jobcache.JobcacheException;
import com.ef.grid.jobcache.JobcacheManager;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.MissingConfigurationException;

import java.util.ArrayList;
import java.util.List;

/**
 * Scriptlet to remove a spooler reference from the jobs referring to it
 *
 */
public class RemoveSpoolerFromJobs extends AbstractJobcacheScriptlet {

    public RemoveSpoolerFromJobs(ScriptletEnvironment scriptletEnvironment) {
        super(scriptletEnvironment);
    }

    /**
     * Removes the spooler reference from any job that keeps it
     *
     *  This scriptlet does not run if the job cache is not enabled
     *
     *
     * @param spoolerUri uri of the spooler referred to the removed spooler file
     * @throws MissingConfigurationException Missing configuration
     * @throws UnauthorizedOperationException
     * @throws JobcacheException
     */
    public void run(String spoolerUri)
            throws MissingConfigurationException, UnauthorizedOperationException, JobcacheException {

        // No cache enabled, this scriptlet does not run
        if (!isCacheEnabled()) {
            // Returns before logging or opening the job cache.
            return;
        }

        getLog().debug("BEGIN - spooler (" + spoolerUri + ")");

        // A blank URI leaves the cache untouched, though BEGIN and END are still logged.
        if (!EfUtils.isVoid(spoolerUri)) {
            try (JobcacheManager jobcacheManager = createJobcacheManager()) {

                //Get current jobs with spooler in job cache
                List<Job> spoolerJobs = jobcacheManager.getJobsWithSpooler(spoolerUri);
                // The ids serve only the log message below.
                List<String> jobIds = new ArrayList<>();

                for (Job job : spoolerJobs) {
                    jobIds.add(job.getId());
                }

                //Remove spooler from the jobs that refer to it
                if (spoolerJobs.size() > 0) {
                    // Only reached when at least one cached job refers to the URI.
                    jobcacheManager.removeSpoolerFromJobs(spoolerJobs);

                    // The guard avoids formatting the id list when info logging is off.
                    if (getLog().isInfoEnabled()) {
                        getLog().info(String.format("Spooler reference (%s) has been removed from jobs (%s)", spoolerUri, jobIds));
                    }
                }
            }
        }

        getLog().debug("END");
    }
}
