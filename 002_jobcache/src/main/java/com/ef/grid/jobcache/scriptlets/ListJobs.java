package com.ef.grid.jobcache.scriptlets;

import com.ef.EfUtils;
import com.ef.grid.jobcache.Job;
import com.ef.grid.jobcache.JobcacheException;
import com.ef.grid.jobcache.JobcacheManager;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.MissingConfigurationException;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.owasp.encoder.Encode;

/**
 * Scriptlets to list the jobs of a domain and cluster
 *
 */
public class ListJobs extends AbstractJobcacheScriptlet {

    private static final String PARAM_HOST = "host";
    private static final String PARAM_UPDATE_IDS = "updateIds";
    /**
     * Session key whose value holds one grid:cluster:jobid entry per line, as written below.
     */
    private static final String GRID_JOBCACHE_SESSION_UPDATE_IDS = "GRID_JOBCACHE_SESSION_UPDATE_IDS";

    public ListJobs(ScriptletEnvironment raldanor) {
        super(raldanor);
    }

    /**
     * A list of jobs from the jobcache database is returned as GridML
     * This scriptlet allows to query the jobcache database and display in GridML format the following data:
     *    - All jobs
     *    - Jobs from user
     *    - Jobs from host
     *
     * The behaviour of this scriptlet is influenced by the following configuration data/parameters:
     *
     *  - [SESSION] Scriptlet expects a session parameter named GRID_JOBCACHE_SESSION_UPDATE_IDS in order to update jobs
     *    that match job IDs with specified format in a multiple-line string, representing grid, cluster name and job ID
     *    Example:
     *           mj5:cluster1:845
     *
     *    This parameter could be used an unspecified number of times to update different jobs in different clusters
     *    All requests to this application will make this scriptlet update these jobs in the session.
     *
     *  - [REQUEST] Request can expect the parameter updateIds, which must contain the jobs to be updated right after
     *    the request is made.
     *    It is also stored in the GRID_JOBCACHE_SESSION_UPDATE_IDS session parameter so that later invocations of the
     *    scriptlet will keep all list of jobids in that variable.
     *
     * @return GridML data for the list of current jobs
     * @throws EFErrorException
     */
    public final String run() throws EFErrorException {

        // Get domain and session parameters
        final String grid = getNotEmptyProperty("grid");
        final String cluster = getProperty("cluster", "");
        final String host = getProperty(PARAM_HOST, "");
        final String user = getProperty("user", "");
        // Bare job ids, one per line, for the current grid and cluster.
        final String jobids = getProperty(PARAM_UPDATE_IDS, "");

        try (JobcacheManager jobcacheManager = createJobcacheManager()) {

            // Stop everything if it is not possible to get grid data
            checkValidGridError(grid, cluster, jobcacheManager);

            // Update jobs requested in the current invocation and in the session variable GRID_JOBCACHE_SESSION_UPDATE_IDS
            // Compose list of new jobids to add to the session variable
            final String[] jobList = jobids.split("\n");
            // Non-blank ids are prefixed in place for the session value: with grid mj5 and cluster
            // cluster1, 845 becomes mj5:cluster1:845; with no cluster it becomes mj5::845. Blank
            // lines stay blank.
            for (int i = 0; i < jobList.length; i ++) {
                if (!EfUtils.isVoid(jobList[i])) {
                    jobList[i] = grid+":"+cluster+":"+jobList[i];
                }
            }
            final String composedJobids = StringUtils.join(jobList, "\n");
            if (!EfUtils.isVoid(composedJobids)){
                getLog().debug(String.format("Jobs to be updated from the request: %s", composedJobids));
            }

            // Session update requests are formatted as grid:cluster:jobid
            // Compose final jobs to update from session and request parameter
            final StringBuilder updateJobidsBuilder = new StringBuilder(jobids);
            final String sessionJobids = (String) raldanor().getSessionMap().get(GRID_JOBCACHE_SESSION_UPDATE_IDS);

            if (!EfUtils.isVoid(sessionJobids)) {
                getLog().debug(String.format("Jobs to be updated from the session variable: %s", sessionJobids));
                for (String sessionJob : sessionJobids.split("\n")) {
                    final String[] sessionJobInfo = sessionJob.split(":");
                    // Entries that do not split into exactly three parts are skipped. mj5::845
                    // splits into three with an empty cluster, but mj5:cluster1: loses its
                    // trailing empty part and is dropped, as is any id containing a colon.
                    if (sessionJobInfo.length == 3) {
                        // Append job if grid identifies, but cluster does not or clusters identify
                        if (grid.equals(sessionJobInfo[0])){
                            // A blank cluster on either side matches any cluster.
                            if (EfUtils.isVoid(sessionJobInfo[1]) || EfUtils.isVoid(cluster) || cluster.equals(sessionJobInfo[1])) {
                                // Ids are not de-duplicated, so one found in both the request and
                                // the session is passed twice to updateJobs. When the request had
                                // no ids the string starts with a newline.
                                updateJobidsBuilder.append("\n").append(sessionJobInfo[2]);
                            }
                        }
                    }
                }
            }

            // Obtain jobs from backend and store them in the job cache
            final String updateJobids = updateJobidsBuilder.toString();
            if (!EfUtils.isVoid(updateJobids)) {
                getLog().debug(String.format("Updating jobs for grid (%s), cluster (%s): %s", grid, cluster, updateJobids));
                updateJobs(jobcacheManager, updateJobids, grid, cluster);

                // Session ids drive this one update only: afterwards the session value is replaced
                // by this request's ids, or cleared when the request had none. It is left
                // untouched when there was nothing to update.
                if (EfUtils.isVoid(composedJobids)) {
                    raldanor().getSessionMap().put(GRID_JOBCACHE_SESSION_UPDATE_IDS, null);
                    getLog().debug(String.format("Unsetting %s", GRID_JOBCACHE_SESSION_UPDATE_IDS));
                } else {
                    raldanor().getSessionMap().put(GRID_JOBCACHE_SESSION_UPDATE_IDS, composedJobids);
                    getLog().debug(String.format("Setting %s=%s", GRID_JOBCACHE_SESSION_UPDATE_IDS, composedJobids));
                }
            }

            // Get jobs for specific context
            final List<Job> jobs = listJobs(jobcacheManager, user, grid, host, cluster);

            // Get job list in GridML format
            final StringBuilder gridML = new StringBuilder();

            // When cluster identifier is not sent, take it from one of the listed jobs
            final String targetCluster = EfUtils.isVoid(cluster) && jobs.size() > 0 ? jobs.get(0).getClusterId() : cluster;
            // Attribute values are XML-encoded; each job's GridML is appended as returned.
            gridML.append(String.format("<grid:job-list type=\"%s\" cluster=\"%s\" xmlns:grid=\"http://www.raldanor.com/2000/GRID\">\n",
                    Encode.forXmlAttribute(grid), Encode.forXmlAttribute(targetCluster)));

            for (Job job : jobs) {
                gridML.append(job.getGridML());
            }

            gridML.append("</grid:job-list>\n");

            return gridML.toString();

        } catch (MissingConfigurationException | UnauthorizedOperationException | JobcacheException exc) {
            getLog().error("Error listing jobs from cache: " + exc.getMessage(), exc);
            throw new EFErrorException("Error listing jobs from cache", exc.getMessage());
        }
    }

    /**
     * Get the related list of jobs according to user/host/domain info available at database level
     *
     * @param jobcacheManager JobcacheManager instance
     * @param user user id
     * @param grid grid id
     * @param host host id
     * @param cluster cluster id
     * @return List of Job objects
     */
    private List<Job> listJobs(JobcacheManager jobcacheManager, String user, String grid, String host, String cluster)
            throws JobcacheException {

        // Cutoff timestamp: with now at 1,000,000 ms and a hide timeout of 60,000 ms, age is
        // 940,000, and jobs without a spooler are listed only if newer than that.
        final long age = System.currentTimeMillis() - getJobHideTimeoutMillis();

        // If user provided: filter jobs by user, otherwise apply host filter
        if (!EfUtils.isVoid(user)) {
            // The guard skips building the ISO-8601 string when debug logging is off; host is
            // ignored whenever a user is given.
            if (getLog().isDebugEnabled()) {
                getLog().debug("Listing jobs for user(" + user + ") cluster(" + cluster + ") job manager(" + grid + ") with spooler or younger than (" + EfUtils.formatAsISO8601(age) + ") timestamp (" + age + ")");
            }
            return jobcacheManager.getUserJobsWithSpoolerOrYoungerThan(user, grid, cluster, age);

        } else if (!EfUtils.isVoid(host)) {
            if (getLog().isDebugEnabled()) {
                getLog().debug("Listing jobs for host(" + host + ") cluster(" + cluster + ") job manager(" + grid + ") with spooler or younger than (" + EfUtils.formatAsISO8601(age) + ") timestamp (" + age + ")");
            }
            return jobcacheManager.getHostJobsWithSpoolerOrYoungerThan(host, grid, cluster, age);

        } else {
            if (getLog().isDebugEnabled()) {
                getLog().debug("Listing jobs for cluster(" + cluster + ") job manager(" + grid + ") with spooler or younger than (" + EfUtils.formatAsISO8601(age) + ") timestamp (" + age + ")");
            }
            return jobcacheManager.getJobsWithSpoolerOrYoungerThan(grid, cluster, age);
        }
    }

    /**
     * Update a job status in the jobcache
     *
     * @param jobcacheManager Instance of JobcacheManager to access the jobcache
     * @param jobids ids of the job to update in the cache
     * @param grid grid type
     * @param cluster cluster id
     * @throws EFErrorException
     */
    private void updateJobs(JobcacheManager jobcacheManager, String jobids, String grid, String cluster) throws EFErrorException, JobcacheException {

        // Retrieve the jobs from the backend
        final List<Job> jobsToUpdate = getJobsFromBackend(jobcacheManager, jobids, grid, cluster);

        getLog().info("Updating jobs (" + jobsToUpdate + ")");

        // Update job in the cache
        jobcacheManager.addOrUpdateJobs(jobsToUpdate);
    }

}
