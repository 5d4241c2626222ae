/*
 * Fetches the named jobs from the backend and stores them in the job cache, tagging each with the
 * spooler URI when one is given. The spooler is marked as requiring status before the cache check,
 * so that mark is set even when caching is off or the grid is "hpc". After storing, the spooler is
 * marked as having jobs and a status update runs on the same manager. A backend error leaves the
 * job list empty but lets the remaining steps run.
 */
package com.ef.grid.jobcache.scriptlets;

import com.ef.EfUtils;
import com.ef.grid.jobcache.Job;
import com.ef.grid.jobcache.JobcacheException;
import com.ef.grid.jobcache.JobcacheManager;
import com.ef.grid.jobcache.SpoolerStatusUpdater;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.MissingConfigurationException;
import com.raldanor.repository.SpoolerDetails;

import java.util.ArrayList;
import java.util.List;

public class AddOrUpdateJobs extends AbstractJobcacheScriptlet
{

    private static final String PARAM_JOBIDS = "jobids";

    public AddOrUpdateJobs( final ScriptletEnvironment raldanor )
    {
        super( raldanor );
    }

    public final void run()
            throws MissingConfigurationException,
            UnauthorizedOperationException,
            JobcacheException
    {
        final String jobids = getNotEmptyProperty( PARAM_JOBIDS );

        final String spoolerUri = getProperty( PARAM_SPOOLER_URI, "" );
        // Done before the cache check, so the spooler gets this mark even when the method returns
        // early below.
        setSpoolerMetadata( spoolerUri, EF_SPOOLER_REQUIRE_STATUS, "true" );

        final String grid = getNotEmptyProperty( PARAM_GRID );

        // Grid "hpc" and a disabled cache end the run here, with no database access.
        if ( !isCacheEnabled() || "hpc".equals( grid ) )
        {
            return;
        }

        final String cluster = getProperty( PARAM_CLUSTER, "" );

        // The manager is closed when this block ends, also when a call inside throws.
        try ( JobcacheManager jobcacheManager = createJobcacheManager() )
        {
            List<Job> jobsToUpdate = new ArrayList<>();
            try
            {
                // On EFErrorException the list stays empty, so an empty list is stored and the
                // spooler is still marked as having jobs.
                jobsToUpdate = getJobsFromBackend(jobcacheManager, jobids, grid, cluster);
            }
            catch ( EFErrorException e )
            {
                // EXCEPTION ALREADY HANDLED by getJobsFromBackend
            }
            // Stamping the spooler URI before the store makes the cached rows carry it.
            if ( !EfUtils.isVoid( spoolerUri ) )
            {
                for ( final Job job : jobsToUpdate )
                {
                    job.setSpoolerUri( spoolerUri );
                }
            }

            // Add or update jobs in cache
            getLog().info( "Adding/updating jobs ("
                    + jobsToUpdate + ") in cache" );
            // Runs for an empty list too, as after a backend error.
            jobcacheManager.addOrUpdateJobs( jobsToUpdate );
            // Update information about this spooler in the Spooler metadata table
            setSpoolerMetadata( spoolerUri, GRID_JOBCACHE_SPOOLER_HAS_JOBS, "true" );
            
            // Trigger status update
            if ( !EfUtils.isVoid( spoolerUri ) )
            {
                // The status update runs only with a spooler URI and reuses the still-open
                // manager; the spooler details are looked up again here.
                final SpoolerStatusUpdater spoolerStatusUpdater =
                        new SpoolerStatusUpdater( raldanor() );

                spoolerStatusUpdater.updateStatus(
                        jobcacheManager,
                        raldanor().getSpooler( spoolerUri ) );
            }
            
            
        }
    }

    
    /**
     * Does nothing for a void URI; an unknown spooler is logged as an error and no exception is
     * thrown, so run continues.
     */
    private void setSpoolerMetadata( 
            final String spoolerUri,
            final String metadataName,
            final String metadataValue )
    {
        // If the spooler is provided and exists, set the given metadata
        if ( !EfUtils.isVoid( spoolerUri ) )
        {
            final SpoolerDetails spooler = raldanor()
                    .getSpooler( spoolerUri );
            if ( spooler != null )
            {
                spooler.setMetadata( metadataName, metadataValue );
            }
            else
            {
                getLog().error( "The spooler ("
                        + spoolerUri + ") does not exist!" );
            }
        }
    }
}
