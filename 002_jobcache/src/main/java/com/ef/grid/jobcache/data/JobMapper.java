/*
 * Declares MyBatis mapper operations on stored jobs, where each @Param name is how the mapped
 * statement refers to that argument. Single jobs and job arrays are addressed by an id or array id
 * together with cluster id and job manager, so the same id under another cluster or manager is a
 * different row. Other queries filter by spooler URI, owner, host, queue or a timestamp cutoff,
 * and the table-level create, index, empty and delete calls come from DatabaseMapper.
 */
package com.ef.grid.jobcache.data;

import com.ef.grid.jobcache.GridClusterPair;
import com.ef.grid.jobcache.Job;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface JobMapper extends DatabaseMapper
{
    void addJob( Job job );
    
    void updateJob( Job job );
    
    void deleteJob( 
            @Param( "id" ) String jobId,
            @Param( "clusterId" ) String clusterId,
            @Param( "jobManager" ) String jobManager);
    
    void deleteJobArray( 
            @Param( "arrayId" ) String arrayId,
            @Param( "clusterId" ) String clusterId,
            @Param( "jobManager" ) String jobManager);
    
    void deleteJobsWithoutSpoolerOlderThan( @Param( "timestamp" ) long timestamp );
    
    Job getJob(
            @Param( "id" ) String jobId,
            @Param( "clusterId" ) String clusterId,
            @Param( "jobManager" ) String jobManager);
    
    List<Job> getJobArray(
            @Param( "arrayId" ) String arrayId,
            @Param( "clusterId" ) String clusterId,
            @Param( "jobManager" ) String jobManager);
    
    /**
     * Takes five filters in one call, in the order id, cluster, job manager, owner, host.
     */
    List<Job> getJobs( 
            @Param( "id" ) String jobId,
            @Param( "clusterId" ) String clusterId,
            @Param( "jobManager" ) String jobManager,
            @Param( "owner" ) String owner,
            @Param( "host" ) String host );
    
    List<Job> getJobsWithSpooler();
    
    /**
     * The owner and host arguments come in the reverse order from getJobs, so callers must match
     * this order and not getJobs'.
     */
    List<Job> getJobsWithSpoolerOrYoungerThan( 
            @Param( "spoolerUri" ) String spoolerUri,
            @Param( "clusterId" ) String clusterId,
            @Param( "jobManager" ) String jobManager,
            @Param( "host" ) String host,
            @Param( "owner" ) String owner,
            @Param( "timestamp" ) long timestamp );
    
    List<Job> getJobsWithoutSpooler();
    
    List<Job> getActiveJobsOlderThan( @Param( "timestamp" ) long timestamp );
    
    List<Job> getActiveJobsInQueue(
            @Param( "queue" ) String queue,
            @Param( "clusterId" ) String clusterId,
            @Param( "jobManager" ) String jobManager);
    
    int getJobsCount();
    
    List<GridClusterPair> getGridClusters();
    
    /**
     * Takes the whole Job and not named parameters, so the mapped statement reads the job's
     * properties directly.
     */
    void removeSpoolerUri( Job job );
}
