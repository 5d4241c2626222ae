package com.ef.grid.jobcache;

import com.ef.EfUtils;
import com.ef.grid.jobcache.data.GridErrorMapper;
import com.ef.grid.jobcache.data.JobMapper;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.List;

import org.apache.ibatis.exceptions.TooManyResultsException;

/**
 * Job cache manager.
 */
public class JobcacheManager extends DatabaseManager {

  /**
   * These prefixes start the messages of the operations that look a job up by id, where the id may
   * name a single job or a job array.
   */
  private static final String GET_JOB_ERROR_PREFIX = "Error getting job or job array id: ";
  private static final String ADD_UPDATE_JOBS_ERROR_PREFIX = "Error adding or updating jobs: ";
  private static final String DELETE_JOB_ERROR_PREFIX = "Error deleting job or job array id: ";

  /**
   * Constructor for class JobcacheManager with default values.
   *
   * @param dbUrl The URL of the database to load
   * @param username The username to use to authenticate to the database
   * @param password The password to use to authenticate to the database
   * @throws JobcacheException If a database access error occurs
   */
  public JobcacheManager(String dbUrl, String username, String password)
      throws JobcacheException {
    super(dbUrl, username, password);
    // The version is read from the database, so this check must come after the superclass
    // constructor. A stored version older than the current one aborts construction.
    checkVersion(getStoredVersion());
  }

  /**
   * Constructor for class JobcacheManager with default values.
   *
   * @param dbUrl The URL of the database to load
   * @param username The username to use to authenticate to the database
   * @param password The password to use to authenticate to the database
   * @param retries The number of retries
   * @throws JobcacheException If a database access error occurs
   */
  public JobcacheManager(String dbUrl, String username, String password, int retries)
      throws JobcacheException {
    super(dbUrl, username, password, retries);
    // Same version check as the first constructor, again after the super call.
    checkVersion(getStoredVersion());
  }

  /**
   * Constructor for class JobcacheManager with default values.
   *
   * @param dbUrl          The URL of the database to load
   * @param customDBDriver The custom database driver
   * @param username       The username to use to authenticate to the database
   * @param password       The password to use to authenticate to the database
   * @throws JobcacheException If a database access error occurs
   */
  public JobcacheManager(String dbUrl, String customDBDriver, String username, String password)
          throws JobcacheException {
    super(dbUrl, customDBDriver, username, password);
    // Same version check as the first constructor, again after the super call.
    checkVersion(getStoredVersion());
  }

  /**
   * Constructor for class JobcacheManager with default values.
   *
   * @param dbUrl          The URL of the database to load
   * @param customDBDriver The custom database driver
   * @param username       The username to use to authenticate to the database
   * @param password       The password to use to authenticate to the database
   * @param retries        The number of retries
   * @throws JobcacheException If a database access error occurs
   */
  public JobcacheManager(String dbUrl, String customDBDriver, String username, String password, int retries)
          throws JobcacheException {
    super(dbUrl, customDBDriver, username, password, retries);
    // Same version check as the first constructor, again after the super call.
    checkVersion(getStoredVersion());
  }

  /**
   * Gets a job or a job array. If exist one job with id = {@code id} and jobmanager =
   * {@code jobManager} then return that job. Else the elements of the job array (id = {@code id},
   * jobmanager = {@code jobManager}) are returned.
   *
   * @param id         The job or job array's id
   * @param jobManager The job or job array's jobManager
   * @param clusterId  The job or job array cluster's id
   * @return The Job or jobarray if exists
   * @throws JobcacheException If the job cannot be retrieved or more than one job or job array exists
   * @throws IllegalArgumentException If {@code id} or {@code jobManager} are null or empty
   */
  public List<Job> getJob(String id, String jobManager, String clusterId)
      throws JobcacheException {

    // Only id and jobManager are required; clusterId may be null and goes to the mapper as given.
    if (EfUtils.isVoid(id) || EfUtils.isVoid(jobManager)) {
      throw new IllegalArgumentException("(id) and (jobManager) parameters cannot be null or empty");
    }

    try {
      // A single job with this id takes precedence over a job array. If more than one row matches,
      // MyBatis raises TooManyResultsException, which is handled below.
      Job job = getJobMapper().getJob(id, clusterId, jobManager);
      if (job != null) {
        // A single match is wrapped in a one-element list so the return type is the same as for a
        // job array.
        List<Job> jobs = new ArrayList<>();
        jobs.add(job);
        return jobs;
      }
      // With no single job, the id is read as a job array and the mapper's list is returned as is,
      // possibly empty.
      return getJobMapper().getJobArray(id, clusterId, jobManager);
    } catch (TooManyResultsException e) {
      // This catch must stay ahead of the generic one, which would otherwise absorb it. The
      // message helper runs one more query.
      String message = GET_JOB_ERROR_PREFIX
          + getTooManyResultExceptionMessage("get",
          new Job(id, clusterId, jobManager));
      throw new JobcacheException(message, e);
    } catch (Exception e) {
      // Any other failure, runtime ones included, is wrapped with the three lookup keys.
      String message =
          GET_JOB_ERROR_PREFIX + String
              .format("arrayId(%s) jobManager(%s) clusterId(%s): %s", id, jobManager, clusterId,
                  e.getMessage());
      throw new JobcacheException(message, e);
    }
  }

  /**
   * Gets all the Jobs in the Jobcache.
   *
   * @return A non-null list of Jobs
   * @throws JobcacheException If a database access error occurs
   */
  public List<Job> getJobs()
      throws JobcacheException {
    try {
      // Every filter is null here, so the whole job table is read.
      return getJobMapper().getJobs(null, null, null, null, null);
    } catch (Exception e) {
      throw new JobcacheException("Error getting all jobs: " + e.getMessage(), e);
    }
  }

  /**
   * Gets all the Jobs with jobManager = {@code jobManager} and clusterId = {@code clusterId} in the
   * Jobcache.
   *
   * @param jobManager The jobManager of the jobs to be retrieved
   * @param clusterId  The clusterId of the jobs to be retrieved
   * @return A non-null list of Jobs
   * @throws JobcacheException        If a database access error occurs
   * @throws IllegalArgumentException If {@code jobManager} is null or empty
   */
  public List<Job> getJobs(String jobManager, String clusterId)
      throws JobcacheException {

    if (EfUtils.isVoid(jobManager)) {
      throw new IllegalArgumentException("(jobManager) parameter cannot be null or empty");
    }

    try {
      // The id and the last two filter slots stay null, and clusterId may be null as well.
      return getJobMapper().getJobs(null, clusterId, jobManager, null, null);
    } catch (Exception e) {
      throw new JobcacheException("Error getting jobs ( jobManager(" + jobManager + ") clusterId("
          + clusterId + ") ): " + e.getMessage(), e);

    }
  }

  /**
   * Gets all the Jobs submitted from the specified user with the specified jobmanager and associated
   * to the given clusterId.
   *
   * @param user       The name of the user
   * @param jobManager The jobmanager used to start the Job
   * @param clusterId  The clusterId master of the cluster where the job was sent
   * @return A non-null list of Jobs submitted from the specified user with the specified jobmanager
   * and associated to the given clusterId
   * @throws JobcacheException        If a database access error occurs
   * @throws IllegalArgumentException If {@code jobManager} or {@code user} are null or empty
   */
  public List<Job> getUserJobs(String user, String jobManager, String clusterId)
      throws JobcacheException {

    if (EfUtils.isVoid(user) || EfUtils.isVoid(jobManager)) {
      throw new IllegalArgumentException(
          "(user) and (jobManager) parameters cannot be null or empty");
    }

    try {
      // The user fills the fourth filter slot; the fifth slot, which getHostJobs uses for the
      // host, stays null.
      return getJobMapper().getJobs(null, clusterId, jobManager, user, null);
    } catch (Exception e) {
      throw new JobcacheException(
          "Error getting jobs ( user (" + user + ") jobManager(" + jobManager + ") clusterId "
              + "(" + clusterId + ") ): " + e.getMessage(), e);
    }
  }

  /**
   * Gets all the Jobs submitted from the specified host with the specified jobmanager and associated
   * to the given clusterId.
   *
   * @param host The name of the host that originates the Job
   * @param jobManager The jobmanager used to start the Job
   * @param clusterId  The clusterId master of the cluster where the job was sent
   * @return A non-null list of Jobs submitted from the specified host with the specified jobmanager
   * and associated to the given clusterId
   * @throws JobcacheException        If a database access error occurs
   * @throws IllegalArgumentException If {@code jobManager} or {@code host} are null or empty
   */
  public List<Job> getHostJobs(String host, String jobManager, String clusterId)
          throws JobcacheException {

    if (EfUtils.isVoid(host) || EfUtils.isVoid(jobManager)) {
      throw new IllegalArgumentException(
              "(host) and (jobManager) parameters cannot be null or empty");
    }
    try {
      // The host fills the fifth filter slot, the one getUserJobs leaves null.
      return getJobMapper().getJobs(null, clusterId, jobManager, null, host);
    } catch (Exception e) {
      throw new JobcacheException(
              "Error getting jobs ( host (" + host + ") jobManager(" + jobManager + ") clusterId "
                      + "(" + clusterId + ") ): " + e.getMessage(), e);
    }
  }

  /**
   * Gets all the Jobs with not-null spooler URI in the Jobcache.
   *
   * @return A non-null list of Jobs
   * @throws JobcacheException If a database access error occurs
   */
  public List<Job> getJobsWithSpooler()
      throws JobcacheException {
    try {
      return getJobMapper().getJobsWithSpooler();
    } catch (Exception e) {
      throw new JobcacheException("Error getting jobs with a spooler: " + e.getMessage(), e);
    }
  }

  /**
   * Gets all the Jobs with spooler URI equal to {@code spoolerUri} in the Jobcache
   *
   * @param spoolerUri The spooler URI of the jobs to be retrieved
   * @return A non-null list of Jobs
   * @throws JobcacheException        If a database access error occurs
   * @throws IllegalArgumentException If {@code spoolerUri} is null or empty
   */
  public List<Job> getJobsWithSpooler(String spoolerUri)
      throws JobcacheException {

    if (EfUtils.isVoid(spoolerUri)) {
      throw new IllegalArgumentException("(spoolerUri) parameter cannot be null or empty");
    }

    try {
      // Only the spooler filter is given. Cluster, job manager and the two other slots are null,
      // and the timestamp is 0, the epoch.
      return getJobMapper().getJobsWithSpoolerOrYoungerThan(spoolerUri, null, null, null, null, 0);
    } catch (Exception e) {
      throw new JobcacheException(
          "Error getting jobs with spooler (" + spoolerUri + "): " + e.getMessage(), e);
    }
  }


  /**
   * Gets all the Jobs with jobManager = {@code jobManager}, clusterId = {@code clusterId}, and
   * spooler URI equal to {@code spoolerUri} in the Jobcache.
   *
   * @param jobManager The jobmanager used to start the Job
   * @param clusterId  The clusterId master of the cluster where the job was sent
   * @param spoolerUri The spooler URI of the job to be searched
   * @return A non-null list of Jobs
   * @throws JobcacheException        If a database access error occurs
   * @throws IllegalArgumentException If {@code jobManager} or {@code spoolerUri} are null or empty
   */
  public List<Job> getJobsWithSpooler(String jobManager, String clusterId, String spoolerUri)
      throws JobcacheException {

    if (EfUtils.isVoid(jobManager) || EfUtils.isVoid(spoolerUri)) {
      throw new IllegalArgumentException(
          "(jobManager) and (spoolerUri) parameters cannot be null or empty");
    }

    try {
      // This is the same query as the single-argument overload, narrowed to one job manager and
      // cluster.
      return getJobMapper()
          .getJobsWithSpoolerOrYoungerThan(spoolerUri, clusterId, jobManager, null, null, 0);
    } catch (Exception e) {
      throw new JobcacheException(
          "Error getting jobs ( jobManager(" + jobManager + ") clusterId (" + clusterId + ")"
              + " spoolerUri (" + spoolerUri + ") ): " + e.getMessage(), e);
    }
  }


  /**
   * Gets all the Jobs without spooler in the Jobcache.
   *
   * @return A non-null list of Jobs
   * @throws JobcacheException If a database access error occurs
   */
  public List<Job> getJobsWithoutSpooler()
      throws JobcacheException {

    try {
      return getJobMapper().getJobsWithoutSpooler();
    } catch (Exception e) {
      throw new JobcacheException("Error getting jobs without spooler: " + e.getMessage(), e);
    }
  }

  /**
   * Gets all the jobs with jobManager = {@code jobManager}, clusterId = {@code clusterId}, and with
   * spooler URI not null or younger than {@code timestamp} (UTC milliseconds since January 1, 1970)
   * in the Jobcache.
   *
   * @param jobManager The jobmanager used to start the Job
   * @param clusterId  The clusterId master of the cluster where jobs were sent
   * @param timestamp  The timestamp to compare job's submission time
   * @return A non-null list of Jobs
   * @throws JobcacheException        If a database access error occurs
   * @throws IllegalArgumentException If {@code jobManager} is null or empty
   */
  public List<Job> getJobsWithSpoolerOrYoungerThan(String jobManager, String clusterId,
      long timestamp)
      throws JobcacheException {

    // Only jobManager is required here; clusterId may be null.
    if (EfUtils.isVoid(jobManager)) {
      throw new IllegalArgumentException("(spoolerUri) parameter cannot be null or empty");
    }

    try {
      // No spooler URI is given, so a job qualifies by having any spooler or by being submitted
      // after the timestamp.
      return getJobMapper()
          .getJobsWithSpoolerOrYoungerThan(null, clusterId, jobManager, null, null, timestamp);
    } catch (Exception e) {
      // The timestamp is logged both formatted and as raw milliseconds, so a value in the wrong
      // unit is visible.
      throw new JobcacheException(
          "Error getting jobs ( jobManager(" + jobManager + ") clusterId (" + clusterId + ") )"
              + " younger than (" + EfUtils.formatAsISO8601(timestamp) + ")"
              + " timestamp (" + timestamp + "): " + e.getMessage(), e);
    }
  }

  /**
   * Gets all the jobs submitted by the specified user, with the specified jobmanager, associated to
   * the given clusterId and with spooler URI not null or younger than {@code timestamp} in the
   * Jobcache.
   *
   * @param user       The name of the user
   * @param jobManager The jobmanager used to start the Job
   * @param clusterId  The clusterId master of the cluster where jobs were sent
   * @param timestamp  The timestamp to compare job's submission time
   * @return A non-null list of Jobs
   * @throws JobcacheException        If a database access error occurs
   * @throws IllegalArgumentException If {@code user} or {@code jobManager} are null or empty
   */
  public List<Job> getUserJobsWithSpoolerOrYoungerThan(String user, String jobManager,
      String clusterId, long timestamp)
      throws JobcacheException {

    if (EfUtils.isVoid(user) || EfUtils.isVoid(jobManager)) {
      throw new IllegalArgumentException(
          "(user) and (spoolerUri) parameters cannot be null or empty");
    }

    try {
      return getJobMapper()
          .getJobsWithSpoolerOrYoungerThan(null, clusterId, jobManager, null, user, timestamp);
    } catch (Exception e) {
      throw new JobcacheException(
          "Error getting jobs ( user(" + user + ") jobManager(" + jobManager + ") clusterId ("
              + clusterId + ") )"
              + " younger than (" + EfUtils.formatAsISO8601(timestamp) + ")"
              + " timestamp (" + timestamp + "): " + e.getMessage(), e);
    }
  }


  /**
   * Gets all the jobs submitted by the specified host, with the specified jobmanager, associated to
   * the given clusterId and with spooler URI not null or younger than {@code timestamp} in the
   * Jobcache.
   *
   * @param host The name of the host that originates the Job
   * @param jobManager The jobmanager used to start the Job
   * @param clusterId  The clusterId master of the cluster where jobs were sent
   * @param timestamp  The timestamp to compare job's submission time
   * @return A non-null list of Jobs
   * @throws JobcacheException        If a database access error occurs
   * @throws IllegalArgumentException If {@code host} or {@code jobManager} are null or empty
   */
  public List<Job> getHostJobsWithSpoolerOrYoungerThan(String host, String jobManager,
                                                       String clusterId, long timestamp)
          throws JobcacheException {

    if (EfUtils.isVoid(host) || EfUtils.isVoid(jobManager)) {
      throw new IllegalArgumentException(
              "(host) and (spoolerUri) parameters cannot be null or empty");
    }

    try {
      return getJobMapper()
              .getJobsWithSpoolerOrYoungerThan(null, clusterId, jobManager, host, null, timestamp);
    } catch (Exception e) {
      throw new JobcacheException(
              "Error getting jobs ( host(" + host + ") jobManager(" + jobManager + ")"
                      + " clusterId (" + clusterId + ") )"
                      + " younger than (" + EfUtils.formatAsISO8601(timestamp) + ")"
                      + " timestamp (" + timestamp + "): " + e.getMessage(), e);
    }
  }

  /**
   * Gets all the active jobs older than {@code timestamp} (UTC milliseconds since January 1, 1970)
   * in the Jobcache
   *
   * @param timestamp The timestamp to compare jobs update time
   * @return A non-null list of Jobs
   * @throws JobcacheException If a database access error occurs
   */
  public List<Job> getActiveJobsOlderThan(long timestamp)
      throws JobcacheException {

    try {
      // The timestamp is compared with the job update time, in milliseconds since the epoch.
      return getJobMapper().getActiveJobsOlderThan(timestamp);
    } catch (Exception e) {
      throw new JobcacheException(
          "Error getting active jobs older than (" + EfUtils.formatAsISO8601(timestamp) + ") timestamp"
              + " (" + timestamp + "): " + e.getMessage(), e);
    }
  }

  /**
   * Gets all the active Jobs with jobmanager equal to {@code jobManager}, associated to
   * the given clusterId and in queue {@code queue}.
   *
   * @param jobManager The specified JobManager
   * @param clusterId The specified clusterId
   * @param queue The queue of the jobs to be retrieved
   * @return A non-null list of Jobs
   * @throws JobcacheException If a database access error occurs
   */
  public List<Job> getActiveJobsInQueue(String jobManager, String clusterId, String queue)
      throws JobcacheException {

    try {
      // No argument is validated, so nulls reach the mapper unchanged.
      return getJobMapper().getActiveJobsInQueue(queue, clusterId, jobManager);
    } catch (Exception e) {
      throw new JobcacheException(
          "Error getting active jobs in queue (" + queue + "): " + e.getMessage(), e);
    }
  }

  /**
   * Updates a job in the Job cache
   *
   * @param job The job to be updated
   * @throws JobcacheException If a database access error occurs
   */
  public void updateJob(Job job)
      throws JobcacheException {

    try {
      // The update and the grid error invalidation are committed together by the single commit
      // below. If either fails, nothing is committed here.
      getJobMapper().updateJob(job);
      getGridErrorMapper()
          .invalidateGridError(new GridClusterPair(job.getJobManager(), job.getClusterId()));
      getSession().commit();
    } catch (Exception e) {
      throw new JobcacheException("Error updating " + job.toString() + ": " + e.getMessage(), e);
    }
  }

  /**
   * Updates a list of jobs in the Job cache
   *
   * @param jobs The list of jobs that must be updated
   * @throws JobcacheException If a database access error occurs
   */
  public void updateJobs(List<Job> jobs)
      throws JobcacheException {

    // A null or empty list is a no-op: no query and no commit.
    if (jobs == null || jobs.size() == 0) {
      return;
    }

    // This list records the pairs already invalidated in this call, so each grid/cluster pair is
    // invalidated once however many of its jobs are in the list. The contains check depends on
    // GridClusterPair equality.
    List<GridClusterPair> visitedGridClusters = new ArrayList<>();

    for (Job job : jobs) {
      try {
        getJobMapper().updateJob(job);
        GridClusterPair gcPair = new GridClusterPair(job.getJobManager(), job.getClusterId());
        if (!visitedGridClusters.contains(gcPair)) {
          getGridErrorMapper().invalidateGridError(gcPair);
          visitedGridClusters.add(gcPair);
        }
      } catch (Exception e) {
        // A failure stops the loop at this job. The updates already made are not committed by this
        // method.
        throw new JobcacheException("Error updating "
            + job.toString() + ": " + e.getMessage(), e);
      }
    }

    try {
      // One commit covers every update and invalidation of the loop.
      getSession().commit();
    } catch (Exception e) {
      throw new JobcacheException("Error updating job list: " + e.getMessage(), e);
    }
  }

  /**
   * Adds a job in the Job cache or update if the job is already on.
   *
   * @param job The job to be added or updated
   * @throws JobcacheException If a database access error occurs
   */
  public void addOrUpdateJob(Job job)
      throws JobcacheException {

    try {
      // The insert is tried first. Any exception, such as a duplicate key for a job that already
      // exists, switches to an update, and the first exception is discarded.
      getJobMapper().addJob(job);
      getGridErrorMapper()
          .invalidateGridError(new GridClusterPair(job.getJobManager(), job.getClusterId()));
      getSession().commit();
    } catch (Exception tryUpdate) {
      try {
        // The update path repeats the invalidation and the commit of the insert path.
        getJobMapper().updateJob(job);
        getGridErrorMapper()
            .invalidateGridError(new GridClusterPair(job.getJobManager(), job.getClusterId()));
        getSession().commit();
      } catch (Exception e) {
        throw new JobcacheException(
            "Error adding or updating " + job.toString() + ": " + e.getMessage(), e);
      }
    }
  }

  /**
   * Adds a list of jobs in the Job cache or update if they are already on.
   *
   * @param jobs The list of jobs to be added or updated
   * @throws JobcacheException If a database access error occurs
   */
  public void addOrUpdateJobs(List<Job> jobs)
      throws JobcacheException {

    if (jobs == null || jobs.size() == 0) {
      return;
    }

    List<GridClusterPair> visitedGridClusters = new ArrayList<>();

    for (Job job : jobs) {
      try {
        // Each job is looked up with the same query as getJob. More than one match raises
        // TooManyResultsException, which is caught below.
        Job j = getJobMapper().getJob(job.getId(), job.getClusterId(), job.getJobManager());
        if (j == null) {
          getJobMapper().addJob(job);
          // Each insert commits at once. That commit also commits every earlier update and
          // invalidation of this call, so only the changes after the last insert wait for the
          // final commit.
          getSession().commit();
        } else {
          getJobMapper().updateJob(job);
        }

        GridClusterPair gcPair = new GridClusterPair(job.getJobManager(), job.getClusterId());
        // Each pair is invalidated once per call, as in updateJobs.
        if (!visitedGridClusters.contains(gcPair)) {
          getGridErrorMapper().invalidateGridError(gcPair);
          visitedGridClusters.add(gcPair);
        }
      } catch (TooManyResultsException e) {
        // The helper runs one more query to list the conflicting rows.
        String message = ADD_UPDATE_JOBS_ERROR_PREFIX
            + getTooManyResultExceptionMessage("add or update", job);
        throw new JobcacheException(message, e);
      } catch (Exception e) {
        String message = ADD_UPDATE_JOBS_ERROR_PREFIX
            + String.format("Current job is %s ErrorMessage: ", job) + e.getMessage();
        throw new JobcacheException(message, e);
      }
    }

    try {
      getSession().commit();
    } catch (Exception e) {
      String message = ADD_UPDATE_JOBS_ERROR_PREFIX
          + "ErrorMessage: " + e.getMessage();
      throw new JobcacheException(message, e);
    }
  }

  /**
   * Invalidates the GridError which has the specified {@code jobManager} and {@code clusterId}.
   *
   * @param jobManager The jobmanager of the grid to update
   * @param clusterId The clusterId where grid's users submit jobs
   * @throws JobcacheException        If a database access error occurs.
   * @throws IllegalArgumentException If {@code jobManager} is null or empty
   */
  public void invalidateGridError(String jobManager, String clusterId)
      throws JobcacheException {

    // Only jobManager is required; clusterId may be null.
    if (EfUtils.isVoid(jobManager)) {
      throw new IllegalArgumentException(
          "Parameter (jobManager) cannot be null or empty");
    }

    GridClusterPair gcPair = new GridClusterPair(jobManager, clusterId);

    try {
      // On any failure the invalidation and the commit run once more. Only a second failure is
      // reported, and the first exception is discarded.
      getGridErrorMapper().invalidateGridError(gcPair);
      getSession().commit();
    } catch (Exception tryUpdate) {
      try {
        getGridErrorMapper().invalidateGridError(gcPair);
        getSession().commit();
      } catch (Exception e) {
        throw new JobcacheException("Error invalidating grid error for grid ("
            + gcPair.getGrid() + "), cluster (" + gcPair.getCluster() + "): "
            + e.getMessage(), e);
      }
    }
  }

  /**
   * deletes the specified job or all the elements of the specified job array (if any).
   *
   * @param id The job or job array's id
   * @param jobManager The job's job manager
   * @param clusterId The grid's cluster id
   * @throws JobcacheException If a database access error occurs
   */
  public void deleteJob(String id, String jobManager, String clusterId)
      throws JobcacheException {

    try {
      // The single-job-first rule of getJob applies. If a job with this id exists, only it is
      // deleted; otherwise every element of the job array with this id is deleted. The arguments
      // are not validated.
      Job job = getJobMapper().getJob(id, clusterId, jobManager);
      if (job != null) {
        getJobMapper().deleteJob(id, clusterId, jobManager);
      } else {
        getJobMapper().deleteJobArray(id, clusterId, jobManager);
      }
      getSession().commit();
    } catch (TooManyResultsException e) {
      String message = DELETE_JOB_ERROR_PREFIX
          + getTooManyResultExceptionMessage("delete", new Job(id, clusterId, jobManager));
      throw new JobcacheException(message, e);
    } catch (Exception e) {
      String message =
          DELETE_JOB_ERROR_PREFIX + String
              .format("arrayId(%s) jobManager(%s) clusterId(%s): %s", id, jobManager, clusterId,
                  e.getMessage());
      throw new JobcacheException(message, e);
    }
  }

  /**
   * Deletes all the jobs in the Jobcache
   *
   * @throws JobcacheException If a database access error occurs
   */
  public void deleteAllJobs()
      throws JobcacheException {

    try {
      // Every row of the job table is removed. Grid errors are not touched here.
      getJobMapper().emptyTable();
      getSession().commit();
    } catch (Exception e) {
      throw new JobcacheException("Error deleting all jobs: " + e.getMessage(), e);
    }
  }

  /**
   * Deletes all the jobs without spooler URI in the cache.
   *
   * @throws JobcacheException If a database access error occurs
   */
  public void deleteJobsWithoutSpooler()
      throws JobcacheException {

    try {
      // The current time is the cutoff, so every job without a spooler last updated before this
      // call is deleted.
      getJobMapper().deleteJobsWithoutSpoolerOlderThan(System.currentTimeMillis());
      getSession().commit();
    } catch (Exception e) {
      throw new JobcacheException("Error deleting jobs without spooler: " + e.getMessage(), e);
    }
  }

  /**
   * Deletes all the jobs without spooler URI and older than {@code timestamp} (UTC
   * milliseconds since January 1, 1970) in the cache
   *
   * @param timestamp The time used for comparison with jobs' last update time.
   * @throws JobcacheException If a database access error occurs
   */
  public void deleteJobsWithoutSpoolerOlderThan(long timestamp)
      throws JobcacheException {

    try {
      // The timestamp is in milliseconds since the epoch and is compared with each job's last
      // update time.
      getJobMapper().deleteJobsWithoutSpoolerOlderThan(timestamp);
      getSession().commit();
    } catch (Exception e) {
      throw new JobcacheException(
          "Error deleting jobs without spooler older than (" + timestamp + "): " + e.getMessage(), e);
    }
  }

  /**
   * Removes the spooler uri from all the jobs in the specified list.
   *
   * @param jobs The list of jobs
   * @throws JobcacheException If a database access error occurs
   */
  public void removeSpoolerFromJobs(List<Job> jobs)
      throws JobcacheException {

    if (jobs == null || jobs.size() == 0) {
      return;
    }

    // All removals share the one commit after the loop. A failure stops at that job and nothing is
    // committed here.
    for (Job job : jobs) {
      try {
        getJobMapper().removeSpoolerUri(job);
      } catch (Exception e) {
        throw new JobcacheException(
            "Error removing spooler uri for " + job.toString() + ": " + e.getMessage(), e);
      }
    }

    try {
      getSession().commit();
    } catch (Exception e) {
      throw new JobcacheException("Error removing spooler uri for job list: " + e.getMessage(), e);
    }
  }

  /**
   * Counts the number of jobs in the Job cache
   *
   * @return The total number of jobs in the Job cache
   * @throws JobcacheException If a database access error occurs
   */
  public int getJobsCount()
      throws JobcacheException {

    try {
      return getJobMapper().getJobsCount();
    } catch (Exception e) {
      throw new JobcacheException("Error getting job count: " + e.getMessage(), e);
    }
  }

  /**
   * Retrieves the list of the grid clusters in the cache.
   *
   * @return The list of the grids in the Job cache.
   * @throws JobcacheException If a database access error occurs
   */
  public List<GridClusterPair> getGridClusters()
      throws JobcacheException {

    try {
      return getJobMapper().getGridClusters();
    } catch (Exception e) {
      throw new JobcacheException("Error getting grid-cluster pairs: " + e.getMessage(), e);
    }

  }

  /**
   * Retrieves the list of the grid errors in the cache.
   *
   * @return The list of the grid errors in the Job cache.
   * @throws JobcacheException If a database access error occurs
   */
  public List<GridError> getGridErrors()
      throws JobcacheException {

    try {
      return getGridErrorMapper().getGridErrors();
    } catch (Exception e) {
      throw new JobcacheException("Error getting grid errors: " + e.getMessage(), e);
    }
  }

  /**
   * Gets the valid grid error for the grid/cluster pair {@code gcPair}
   *
   * @param gcPair The grid/cluster pair for which the grid error should be retrieved
   * @return The grid error for the grid/cluster pair, or null if there is no valid grid error for
   * the grid/cluster pair
   * @throws JobcacheException If a database access error occurs.
   */
  public GridError getValidGridError(GridClusterPair gcPair)
      throws JobcacheException {
    // A bound of 0 is the epoch, so every valid grid error updated after 1970-01-01 qualifies.
    return getValidGridErrorNewerThan(gcPair, 0);
  }

  /**
   * Gets the valid grid error for the grid/cluster pair {@code gcPair}, newer than
   * {@code timestamp} (UTC timestamp).
   *
   * @param gcPair The grid/cluster pair for which the grid error should be retrieved
   * @param timestamp The time used for comparison with grid error last update time.
   * @return The grid error for the grid/cluster pair, valid, newer than {@code timestamp}, or null
   * if there is none
   * @throws JobcacheException        If a database access error occurs
   * @throws IllegalArgumentException If {@code gcPair} is null
   */
  public GridError getValidGridErrorNewerThan(GridClusterPair gcPair, long timestamp)
      throws JobcacheException {

    if (gcPair == null) {
      throw new IllegalArgumentException("(gcPair) parameter cannot be null");
    }

    try {

      // A null result and an empty result both mean there is no valid grid error.
      List<GridError> gridErrors = getGridErrorMapper().getValidGridErrorNewerThan(gcPair, timestamp);

      if (gridErrors == null || gridErrors.isEmpty()) {
        return null;
      }

      // Only the first row is used; any further rows are ignored.
      return gridErrors.get(0);

    } catch (Exception e) {
      throw new JobcacheException(String.format(
          "Error getting grid error for grid (%s) and cluster (%s): %s",
          gcPair.getGrid(), gcPair.getCluster(), e.getMessage()), e);
    }
  }

  /**
   * Adds the grid error in the Job cache or update if it is already on.
   *
   * @param gridError The grid error to be added or updated
   * @throws JobcacheException If a database access error occurs
   */
  public void addOrUpdateGridError(GridError gridError)
      throws JobcacheException {

    try {
      // This uses the same insert-then-update fallback as addOrUpdateJob, but without any grid
      // error invalidation.
      getGridErrorMapper().addGridError(gridError);
      getSession().commit();
    } catch (Exception tryUpdate) {
      try {
        getGridErrorMapper().updateGridError(gridError);
        getSession().commit();
      } catch (Exception e) {
        throw new JobcacheException(
            "Error adding or updating " + gridError.toString() + ": " + e.getMessage(), e);
      }
    }
  }

  private JobMapper getJobMapper() {
    // The cast relies on getMapper returning a JobMapper for this table; any other type fails with
    // a ClassCastException.
    return (JobMapper) getMapper(DatabaseManager.DatabaseTable.JOBS_TABLE);
  }

  private GridErrorMapper getGridErrorMapper() {
    // The cast relies on getMapper returning a GridErrorMapper for this table.
    return (GridErrorMapper) getMapper(DatabaseManager.DatabaseTable.GRID_ERRORS_TABLE);
  }


  private void checkVersion(String storedVersion)
      throws VersionException {
    // This throws when the running version is newer than the stored one, that is, when the
    // database was written by an older version. A stored version that is equal or newer passes.
    if (Version.isNewerThan(storedVersion)) {
      throw new VersionException(
          String.format(
              "Old job cache version (%1$s) detected: new version is (%2$s). "
                  + "Please disable the job cache and contact Acme Support",
              storedVersion, Version.getCurrent()));
    }
  }

  @VisibleForTesting
  protected String getTooManyResultExceptionMessage(String operation, Job job) {
    StringBuilder errorBuilder = new StringBuilder();
    List<Job> storedJobs = getJobMapper()
        .getJobs(job.getId(), job.getClusterId(), job.getJobManager(), null, null);
    errorBuilder.append(String
        .format("Cannot %s %s because the query with parameters", operation, job.toString()))
        .append(String.format(" id(%s), cluster(%s), jobmanager(%s)",
            job.getId(), job.getClusterId(), job.getJobManager()))
        .append(
            String.format(" does not return a single result, results are %s", storedJobs.toString()));
    return errorBuilder.toString();
  }

}
