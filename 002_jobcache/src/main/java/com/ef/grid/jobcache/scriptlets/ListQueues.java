/*
 * Builds the queue list for a grid and an optional cluster. checkValidGridError runs first, then
 * invokeQueuesProcache fetches the queues from the backend with the user as its only parameter.
 * The job counts of each queue are then overwritten with totals worked out from active jobs in the
 * cache, and the list is rendered with toGridML. A parse error is passed to handleGridParseError
 * and rethrown; unlike JobInfo, there is no fallback to cached data. Configuration, authorization
 * and cache failures become an EFErrorException carrying the grid and cluster.
 */
package com.ef.grid.jobcache.scriptlets;

import com.ef.EFError;
import com.ef.EfUtils;
import com.ef.grid.jobcache.GridParseErrorException;
import com.ef.grid.jobcache.Job;
import com.ef.grid.jobcache.JobcacheException;
import com.ef.grid.jobcache.JobcacheManager;
import com.ef.grid.jobcache.Queue;
import com.ef.grid.jobcache.QueueList;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.MissingConfigurationException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Scriptlets to list the queues of a domain and cluster
 *
 */
public class ListQueues extends AbstractJobcacheScriptlet {

    /**
     * Name of the property whose value is passed to invokeQueuesProcache as its id.
     */
    static final String PARAM_LIST_QUEUES_SID = "LIST_QUEUES_SID";

    public ListQueues(ScriptletEnvironment raldanor) {
        super(raldanor);
    }

    /**
     * Get updated data for a queue list
     *
     * @return Updated queue list
     * @throws EFErrorException
     */
    public String run() throws EFErrorException {

        // Get domain and session parameters
        final String listQueuesSid = getNotEmptyProperty(PARAM_LIST_QUEUES_SID);
        // Optional; an empty user is still put in the procache parameters as an empty string.
        final String user = getProperty("user", "");
        final String grid = getNotEmptyProperty("grid");
        final String cluster = getProperty("cluster", "");

        try (JobcacheManager jobcacheManager = createJobcacheManager()) {

            // Fail if it is not possible to get grid data
            checkValidGridError(grid, cluster, jobcacheManager);

            // Run a procache to obtain the list of queues and their stats in GridML
            final QueueList queuelist;
            try {
                final Map<String, String> parameters = new HashMap<>();
                parameters.put("user", user);
                queuelist = invokeQueuesProcache(listQueuesSid, grid, cluster, parameters);

            } catch (GridParseErrorException gpee) {
                final EFError efError = gpee.getEFError();
                // Called while the manager is still open, and before the rethrow, so the handler
                // can work with the cache.
                handleGridParseError(efError, grid, cluster, jobcacheManager);

                throw efError.toException();
            }

            // Derive queue statistics from jobcache
            for (Queue queue : queuelist.getQueues()) {

                // The counters are reset for each queue, so totals never carry over from one queue
                // to the next.
                int jobsSuspended = 0;
                int jobsRunning = 0;
                int jobsPending = 0;

                // Only jobs the cache reports as active in this queue are counted.
                final List<Job> jobs = jobcacheManager.getActiveJobsInQueue(grid, cluster, queue.getName());

                for (Job job : jobs) {
                    // Statuses other than these three are not counted; for example 2 pending, 3
                    // running and 1 suspended give a total of 6.
                    switch (EfUtils.JobStatus.forName(job.getStatus())) {
                        case Pending:
                            jobsPending++;
                            break;
                        case Running:
                            jobsRunning++;
                            break;
                        case Suspended:
                            jobsSuspended++;
                            break;
                    }
                }

                // Set queue stats
                queue.setJobsTotal(jobsPending + jobsRunning + jobsSuspended);
                // These values replace whatever counts the procache returned for the queue.
                queue.setJobsPending(jobsPending);
                queue.setJobsRunning(jobsRunning);
                queue.setJobsSuspended(jobsSuspended);
                if (getLog().isDebugEnabled()) {
                    getLog().debug(String.format("Listing queue (%s) deriving job statuses from jobcache ( Pending (%d), Running (%d), Suspended (%s) )", queue.getName(),
                            jobsPending, jobsRunning, jobsSuspended));
                }
            }

            // The rendered output includes the counts taken from the cache, not those from the
            // backend.
            return toGridML(queuelist);

        } catch (MissingConfigurationException | UnauthorizedOperationException | JobcacheException e) {
            // The same text is used for the log entry and the exception message.
            final String errmsg = String.format("Error listing queues with cached data for job manager (%s), cluster (%s): %s", grid, cluster, e.getMessage());
            getLog().error(errmsg, e);
            throw new EFErrorException("Error listing queues", errmsg);
        }
    }

}
