package com.ef.grid.jobcache.scriptlets;

import com.ef.EfUtils;
import com.ef.grid.jobcache.GridClusterPair;
import com.ef.grid.jobcache.GridParseErrorException;
import com.ef.grid.jobcache.Job;
import com.ef.grid.jobcache.JobParser;
import com.ef.grid.jobcache.JobcacheException;
import com.ef.grid.jobcache.JobcacheManager;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.MissingConfigurationException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Trigger scriptlet updating the job cache with the jobs of all known clusters and grids.
 * Active jobs not updated within a timeout, on grid clusters that did not fail, are set to 'Done'.
 */

public class TriggerLoad extends AbstractJobcacheScriptlet {

    // Properties names
    private final static String LIST_CLUSTERS_SID = "LIST_CLUSTERS_SID";
    private final static String LIST_GRIDS_SID = "LIST_GRIDS_SID";
    
    private final String listClusterSid;
    private final String listGridsSid;
    private final String listJobsSid;

    
    public TriggerLoad(ScriptletEnvironment scriptletEnvironment) {
        super(scriptletEnvironment);
        
        // Service ids are read once, when the trigger is built.
        listClusterSid = getNotEmptyProperty(LIST_CLUSTERS_SID);
        listGridsSid = getNotEmptyProperty(LIST_GRIDS_SID);
        listJobsSid = getNotEmptyProperty("GRID_JOBCACHE_LIST_JOBS_SID");
    }

    //-----------------------
    // Scriptlet operations
    //-----------------------

    public void run() throws MissingConfigurationException, UnauthorizedOperationException, JobcacheException {
        if (!isCacheEnabled()) {
            //In this case the cache update does not occur
            return;
        }

        getLog().info("BEGIN");

        // Every failure inside this block is logged and swallowed, so one bad run does not stop
        // the trigger.
        try ( JobcacheManager jobcacheManager = createJobcacheManager() ) {
            //Call the list clusters EF service to get the known clusters
            Element clusterList = (Element) raldanor().execute(listClusterSid, new HashMap<String, String>());

            //Visit all clusters to discover the grids
            NodeList clusters = clusterList.getElementsByTagName("grid:cluster");
            if (clusters.getLength() == 0) {
                getLog().info("There are no connected clusters");
            }

            Set<GridClusterPair> visitedGridClusters = new HashSet<GridClusterPair>();
            Set<GridClusterPair> failedGridClusters = new HashSet<GridClusterPair>();
            // Taken before any cluster is updated, so jobs refreshed in this run are newer than it
            // and are never treated as forgotten.
            long beginUpdateTimestamp = System.currentTimeMillis();

            for (int i = 0; i < clusters.getLength(); i++) {
                Element cluster = (Element) clusters.item(i);

                String grid = cluster.getAttribute("type");

                //Skip the HPC grid
                if (!"hpc".equals(grid)) {
                    // The job manager type and cluster id identify the pair updated from the list
                    // clusters result.
                    GridClusterPair fullGcPair = new GridClusterPair(grid, cluster.getAttribute("id"));
                    // The grid-only pair has no cluster and matches jobs notified with just the
                    // grid name.
                    GridClusterPair gridGcPair = new GridClusterPair(fullGcPair.getGrid());
                
                    //Update the full grid cluster name obtained from the list clusters service
                    if (!updateCache(fullGcPair, jobcacheManager)) {
                        // Both pairs are marked failed, so forgotten-job checks skip jobs stored
                        // under either name.
                        failedGridClusters.add(fullGcPair);
                        //Add the grid only name to filter out old active jobs, that are notified with the grid only name
                        failedGridClusters.add(gridGcPair);
                    }
                    //Checked the combination parser-cluster
                    visitedGridClusters.add(fullGcPair);
                    //Add the grid to mark the entire parser visited
                    visitedGridClusters.add(gridGcPair);            
                }
            }

            //Get the list of grids registered in EF: this is not the complete list of all clusters
            Element gridList = (Element) raldanor().execute(listGridsSid, new HashMap<String, String>());
            // Grid ids come back as a set, so a grid listed twice is checked once.
            Set<String> grids = getGrids(gridList);

            //Update the cache for all known grids not checked in the first step
            for (String grid: grids) {
                // getAttribute returns an empty string for a missing id, so such entries are
                // skipped, as are HPC grids.
                if (!StringUtils.isBlank(grid) && !"hpc".equals(grid)) {
                    GridClusterPair gridGcPair = new GridClusterPair(grid);
                    // Grids already reached through the list clusters service were marked visited
                    // with their grid-only pair and are not updated twice.
                    if (!visitedGridClusters.contains(gridGcPair) ) {
                        getLog().info("Checking grid (" + grid + ") found in configuration but not returned by the list clusters service");
                        if (!updateCache(gridGcPair, jobcacheManager)) {
                            failedGridClusters.add(gridGcPair);
                        }
                    }
                }
            }

            //Check for active jobs forgotten by the job scheduler, excluding the grid clusters that failed
            checkForgotJobs(jobcacheManager, failedGridClusters, beginUpdateTimestamp);

        } catch (Throwable t) {
            getLog().error("Error in the processing", t);
        }
        getLog().info("END");
    }


    private Set<String> getGrids(Element gridList) {
        Set<String> grids = new HashSet<String>();
        NodeList gridElems = gridList.getElementsByTagName("grid:grid");
        for (int i = 0; i < gridElems.getLength(); i++) {
            Element grid = (Element) gridElems.item(i);
            grids.add(grid.getAttribute("id"));
        }
        return grids;
    }

    /**
     * Invoke the procache to get the list of jobs and UPSERT them into the cache.
     * @param gcPair the grid and cluster to update
     * @param jobcacheManager the job cache manager
     * @return true if the update succeeded
     * @throws JobcacheException 
     */
    private boolean updateCache(GridClusterPair gcPair, JobcacheManager jobcacheManager) throws JobcacheException {
        return listUpdateJobs(gcPair, jobcacheManager);
    }

    /**
     * Invoke the procache to get the list of jobs and UPSERT them into the cache.
     * @param gcPair the grid and cluster to update
     * @param jobcacheManager the job cache manager
     * @return true if the parser succeeded
     * @throws JobcacheException 
     */        
    private boolean listUpdateJobs(GridClusterPair gcPair, JobcacheManager jobcacheManager) throws JobcacheException {
        // Only the grid part is set for grid-only pairs; that pair is passed through unchanged.
        String clusterId = gcPair.getCluster();
        String clusterType = gcPair.getGrid();

        boolean operationOk = true;
        try {
            //List of jobs from procache
            List<Job> jobs = invokeJobsProcache(listJobsSid, clusterType, clusterId);
            //Invalidate the cached grid error for the grid cluster
            jobcacheManager.invalidateGridError(clusterType, clusterId);
            getLog().info(String.format("Updating (%d) jobs from cluster (%s), job manager (%s)", 
                    jobs.size(), clusterId, clusterType));    
            jobcacheManager.addOrUpdateJobs(jobs);
        } catch (GridParseErrorException gee) {
            // Parse errors go to handleGridParseError; any other exception is only logged. Both
            // mark the pair as failed.
            operationOk = false;
            handleGridParseError(gee.getEFError(), clusterType, clusterId, jobcacheManager);
        } catch (Exception exc) {
            operationOk = false;
            getLog().error(
                    String.format("Error updating job cache for cluster (%s), job manager (%s)", clusterId, clusterType) 
                    , exc);
        }
        return operationOk;
    }


    /**
     * This method detects active jobs forgot by the grid cluster and sets them to 'Done'.
     * 
     * @param jobcacheManager jobcache manager with API to access the database
     * @param failedGridClusters the grid clusters failed during the update to be excluded from the check of old jobs 
     *        of those grids 
     * @param beginUpdateTimestamp the timestamp of beginning of the update of the cluster. We use this timestamp
     *        as base timestamp for timeout.
     * @throws JobcacheException
     */
    private void checkForgotJobs(JobcacheManager jobcacheManager,
            Set<GridClusterPair> failedGridClusters, long beginUpdateTimestamp) throws JobcacheException {
        getLog().info("Checking for old active jobs forgot by the job scheduler");
        // With the default 2 minutes, jobs last updated more than 120,000 ms before the run began
        // are candidates.
        long pastTimestamp = beginUpdateTimestamp - 60 * 1000 * getOldActiveJobsTimeoutMinutes();
        List<Job> oldActiveJobs = filterOnFailedGridClusters(
                jobcacheManager.getActiveJobsOlderThan(pastTimestamp), failedGridClusters);

        if (oldActiveJobs.size() > 0) {
            getLog().warn(String.format("Setting status 'Done' to the following active jobs last updated before (%s - %s).%n%s",
                    pastTimestamp, new Date(pastTimestamp), oldActiveJobs));
            setDoneStatus(oldActiveJobs);
            // The status is changed in memory first and then written back in one update call.
            jobcacheManager.updateJobs(oldActiveJobs);
        }
    }

    private List<Job> filterOnFailedGridClusters(List<Job> jobs, Set<GridClusterPair> failedGridClusters) {
        List<Job> filteredJobs = new ArrayList<Job>();
        // A null job list gives an empty result.
        if (jobs != null) {
            for (Job job: jobs) {
                GridClusterPair fullGcPair = new GridClusterPair(job.getJobManager(), job.getClusterId());
                GridClusterPair gridGcPair = new GridClusterPair(fullGcPair.getGrid());

                // A job is skipped if either its full pair or its grid-only pair failed, since
                // failures record both.
                if (!failedGridClusters.contains(fullGcPair) && !failedGridClusters.contains(gridGcPair)) {
                    filteredJobs.add(job);
                }
            }
        }
        return filteredJobs;
    }

    private void setDoneStatus(List<Job> jobs) {
        for (Job job: jobs) {
            JobParser.setStatus(job, EfUtils.JobStatus.Done.name());
        }
    }

    private long getOldActiveJobsTimeoutMinutes() {
        // Defaults to 2 minutes when the property is not set.
        return getLongProperty("GRID_JOBCACHE_OLD_ACTIVE_JOB_TIMEOUT_MINUTES", 2L); 
    }

}
