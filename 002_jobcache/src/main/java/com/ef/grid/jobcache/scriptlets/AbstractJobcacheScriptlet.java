/*
 * Shared base for job-cache scriptlets: it reads configuration properties with defaults, calls
 * backend services to fetch jobs or queues, and renders job lists as GridML. Job fetching goes
 * through invokeJobsProcache, whose public overloads fill a parameter map with grid and cluster
 * and pass it to one private method that chooses the XML or plain action and parses the output.
 * getJobsFromBackend builds on it, choosing one list call or one call per id, and records, clears
 * or logs grid errors through the JobcacheManager it is given. The grid-error helpers read and
 * write that same manager so later calls can skip a cluster that failed recently.
 */
package com.ef.grid.jobcache.scriptlets;

import com.ef.EFError;
import com.ef.EfUtils;
import com.ef.XMLUtils;
import com.ef.grid.AbstractGridScriptlet;
import com.ef.grid.jobcache.GridClusterPair;
import com.ef.grid.jobcache.GridError;
import com.ef.grid.jobcache.GridParseErrorException;
import com.ef.grid.jobcache.Job;
import com.ef.grid.jobcache.JobParser;
import com.ef.grid.jobcache.JobcacheException;
import com.ef.grid.jobcache.JobcacheManager;
import com.ef.grid.jobcache.QueueList;
import com.ef.grid.jobcache.QueueParser;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.strategy.scriptlet.Configuration;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.MissingConfigurationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.owasp.encoder.Encode;

abstract class AbstractJobcacheScriptlet extends AbstractGridScriptlet
{
    /**
     * Template with two placeholders filled in order by toGridML with the grid and the cluster;
     * the open and empty variants only add the closing of the start tag.
     */
    protected static final String GRIDML_JOB_LIST_TAG =
            "<grid:job-list "
            + "type=\"%s\" "
            + "cluster=\"%s\" "
            + "xmlns:grid=\"http://www.raldanor.com/2000/GRID\"";

    protected static final String GRIDML_JOB_LIST_OPEN_TAG =
            GRIDML_JOB_LIST_TAG + ">\n";

    protected static final String GRIDML_JOB_LIST_EMPTY_TAG =
            GRIDML_JOB_LIST_TAG + "/>\n";

    protected static final String GRIDML_JOB_LIST_CLOSED_TAG =
            "</grid:job-list>\n";

    // Configuration settings
    protected static final String GRID_USE_JOBCACHE =
            "GRID_USE_JOBCACHE";
    
    protected static final String GRID_JOBCACHE_HIDE_TIMEOUT_MINUTES =
            "GRID_JOBCACHE_HIDE_TIMEOUT_MINUTES";
    
    protected static final String GRID_JOBCACHE_DESTROY_TIMEOUT_MINUTES =
            "GRID_JOBCACHE_DESTROY_TIMEOUT_MINUTES";
    
    protected static final String GRID_JOBCACHE_ERROR_TIMEOUT_SECONDS =
            "GRID_JOBCACHE_ERROR_TIMEOUT_SECONDS";
    
    protected static final String GRID_JOBCACHE_OLD_ACTIVE_JOB_TIMEOUT_MINUTES = 
            "GRID_JOBCACHE_OLD_ACTIVE_JOB_TIMEOUT_MINUTES";
    
    protected static final String GRID_JOBCACHE_LIST_JOBS_SID =
            "GRID_JOBCACHE_LIST_JOBS_SID";
    
    protected static final String GRID_JOBCACHE_JOB_INFO_SID =
            "GRID_JOBCACHE_JOB_INFO_SID";
    
    protected static final String GRID_XML_PLUGINS =
            "GRID_XML_PLUGINS";
    
    /**
     * Defaults apply when the property is void or not a valid long, as decided in getLongProperty.
     */
    protected static final long DEFAULT_GRID_JOBCACHE_HIDE_TIMEOUT_MINUTES = 
            30;
    
    protected static final long DEFAULT_GRID_JOBCACHE_DESTROY_TIMEOUT_MINUTES = 
            60;
    
    protected static final long DEFAULT_GRID_JOBCACHE_ERROR_TIMEOUT_SECONDS =
            60;
    
    protected static final long DEFAULT_GRID_JOBCACHE_OLD_ACTIVE_JOB_TIMEOUT_MINUTES = 
            2;
    
    // Metadata names
    protected static final String GRID_JOBCACHE_SPOOLER_HAS_JOBS =
            "GRID_JOBCACHE_SPOOLER_HAS_JOBS";
    
    protected static final String EF_SPOOLER_STATUS = 
            "EF_SPOOLER_STATUS";

    protected static final String EF_SPOOLER_REQUIRE_STATUS    = 
            "EF_SPOOLER_REQUIRE_STATUS";

    // Scriptlet parameters
    protected static final String PARAM_JOBID = "jobid";
    
    protected static final String PARAM_GRID = "grid";
    
    protected static final String PARAM_CLUSTER = "cluster";
    
    protected static final String PARAM_SPOOLER_URI = "spoolerUri";
    
    protected static final String PARAM_USER = "user";
    
    /**
     * Factors that turn the minute and second settings into milliseconds for comparison with
     * System.currentTimeMillis.
     */
    protected static final long MIN_TO_MSEC = 
            60 * 1000;

    protected static final long SEC_TO_MSEC =
            1000;
    
    /**
     * If the set of distinct requested ids is larger than this, getJobsFromBackend makes one list
     * call instead of one call per id.
     */
    private static final int JOB_INFO_EXECUTE_THRESHOLD = 1;
    
    protected AbstractJobcacheScriptlet( ScriptletEnvironment env )
    {
        super( env );
    }
    
    /**
     * Each call opens a new manager from the four database settings; the caller owns it and must
     * close it, as AddOrUpdateJobs does with try-with-resources.
     */
    protected final JobcacheManager createJobcacheManager()
        throws
        MissingConfigurationException,
        UnauthorizedOperationException,
        JobcacheException
    {
        String dbUrl = raldanor().getConfiguration().getSetting(
                Configuration.Setting.EF_DB_URL );

        String dbCustomDriver = raldanor().getConfiguration().getSetting(
                Configuration.Setting.EF_DB_DRIVER );
        
        String user = raldanor().getConfiguration().getSetting(
                Configuration.Setting.EF_DB_USER_NAME );
        
        String pass = raldanor().getConfiguration().getSetting(
                Configuration.Setting.EF_DB_USER_PASSWORD );

        return new JobcacheManager( dbUrl, dbCustomDriver, user, pass );
    }
    
    protected boolean isCacheEnabled()
    {
        // Boolean.valueOf yields true only for "true" in any case, so an unset property or any
        // other text turns the cache off.
        return Boolean.valueOf(getProperty(GRID_USE_JOBCACHE));
    }
    
    protected final long getJobHideTimeoutMillis()
    {
        // With the default of 30 minutes this returns 30 * 60000 = 1,800,000 ms.
        return MIN_TO_MSEC * getLongProperty(
                GRID_JOBCACHE_HIDE_TIMEOUT_MINUTES,
                DEFAULT_GRID_JOBCACHE_HIDE_TIMEOUT_MINUTES );
    }
    
    protected final long getJobDestroyTimeoutMillis()
    {
        // With the default of 60 minutes this returns 3,600,000 ms.
        return MIN_TO_MSEC * getLongProperty(
                GRID_JOBCACHE_DESTROY_TIMEOUT_MINUTES,
                DEFAULT_GRID_JOBCACHE_DESTROY_TIMEOUT_MINUTES );
    }
    
    protected final long getGridErrorTimeoutMillis()
    {
        // With the default of 60 seconds this returns 60,000 ms, the window used by
        // getCurrentGridError.
        return SEC_TO_MSEC * getLongProperty(
                GRID_JOBCACHE_ERROR_TIMEOUT_SECONDS,
                DEFAULT_GRID_JOBCACHE_ERROR_TIMEOUT_SECONDS );
    }
    
    protected final Set<String> getXmlPlugins()
    {
        // Rebuilt from the property on each call; for example "x, y,,z" gives {"x", "y", "z"} when
        // the empty entry counts as void, with each kept entry trimmed.
        Set<String> plugins = new HashSet<>();
        String pluginsProp = getProperty( GRID_XML_PLUGINS );
        if ( pluginsProp != null )
        {
            for ( String plugin : pluginsProp.split( "," ) )
            {
                if ( !EfUtils.isVoid( plugin ) )
                {
                    plugins.add( plugin.trim() );
                }
            }
        }
        return plugins;
    }
    
    /**
     * Returns the default both for a void value and for text that Long.parseLong rejects; only the
     * second case is logged, so "abc" logs an error and yields defaultValue.
     */
    protected final long getLongProperty( 
            String propertyName, 
            long defaultValue )
    {
        long value = defaultValue;
        String valueStr = getProperty( propertyName );
        
        try {
            if ( !EfUtils.isVoid( valueStr ) )
            {
                value = Long.parseLong( valueStr );
            }
        }
        catch ( NumberFormatException nfe )
        {
            getLog().error( String.format(
                    "Wrong configuration for parameter (%s), value (%s). Using default (%d)",
                    propertyName,
                    valueStr,
                    defaultValue ) );
        }
        
        return value;
    }
    
    /**
     * Only a void value falls back to the default; any other text goes through
     * Boolean.parseBoolean, so "yes" gives false even when the default is true.
     */
    protected final boolean getBoolProperty( 
            String propertyName, 
            boolean defaultValue )

    {
        boolean value = defaultValue;
        final String valueStr = getProperty( propertyName );
        
        if ( !EfUtils.isVoid( valueStr ) )
        {
            value = Boolean.parseBoolean( valueStr );
        }
        return value;
    }

    /**
     * Renders jobs into the given builder, which may already hold a root tag from JobParser.parse,
     * and returns the builder's whole content. Cases: an empty builder gets the generated open
     * tag, the jobs and a closing tag; a builder holding "/>" with jobs is cleared and rebuilt the
     * same way; a builder without "/>" keeps its content and gets the jobs and a closing tag; a
     * builder holding "/>" with no jobs is returned unchanged.
     */
    protected String toGridML( 
            List<Job> jobs,
            StringBuilder joblistSB,
            String grid,
            String cluster )
    {
        // Any "/>" past the first character counts, so a self-closed root tag already in the
        // builder marks the list as closed.
        boolean isClosedJoblistTag = ( joblistSB.indexOf( "/>" ) > 0 );
        // Emit open joblist tag if either StringBuilder is empty (never called before)
        // or the last call produced a closed joblist tag
        // (we are assuming that joblists are never too long to be fully contained
        // in a single StringBuilder)
        boolean emitJoblistOpenTag = joblistSB.length() == 0 
                || ( isClosedJoblistTag && jobs.size() > 0 );
        // Either the openjoblist tag has just been emitted, or the previous
        // was termined
        boolean emitJoblistEndTag = emitJoblistOpenTag
                || !isClosedJoblistTag;
                
        // For example an empty builder with two jobs sets both flags, giving open tag, a blank
        // line, two job lines, any extra tags and the closing tag.
        if ( emitJoblistOpenTag )
        {
            // Clearing first drops a self-closed root tag, which can't hold children, before the
            // open tag is written.
            joblistSB.delete( 0, joblistSB.length() );
            // With no cluster given, the first job's cluster id names the list; with no jobs the
            // given cluster is used as is.
            String targetCluster = ( EfUtils.isVoid( cluster ) && jobs.size() > 0 ) 
                ? jobs.get( 0 ).getClusterId() 
                : cluster;
            // Grid and cluster are escaped for XML attribute context before they go into the
            // quoted attributes.
            joblistSB.append( String.format( 
                    GRIDML_JOB_LIST_OPEN_TAG,
                    Encode.forXmlAttribute( grid ),
                    Encode.forXmlAttribute( targetCluster ) ) );
        }
        
        if ( jobs.size() > 0 )
        {
            joblistSB.append( "\n" );
            for ( Job job : jobs )
            {
                joblistSB.append( job.getGridML() ).append( '\n' );
            }
            // Subclasses may append further tags here; it is reached only when at least one job
            // was written.
            addExtraTagsAfterJoblist( jobs, joblistSB );
        }
        
        if ( emitJoblistEndTag )
        {
            joblistSB.append( GRIDML_JOB_LIST_CLOSED_TAG );
        }

        return joblistSB.toString();
    }
    
    /**
     * Delegates to QueueParser.marshal, which may throw JobcacheException.
     */
    protected String toGridML( QueueList queuelist )
            throws JobcacheException
    {
        return QueueParser.marshal( queuelist );
    }
    
    
    protected List<Job> invokeJobsProcache(
            final String serviceUri,
            final String grid,
            final String cluster )
    throws
            JobcacheException,
            GridParseErrorException
    {
        // Starts from an empty builder, so toGridML later emits its own open tag.
        return invokeJobsProcache( serviceUri, grid, cluster, new StringBuilder() );
    }

    protected List<Job> invokeJobsProcache(
            final String serviceUri,
            final String grid,
            final String cluster,
                    final StringBuilder joblistRoot )
    throws
            JobcacheException,
            GridParseErrorException
    {
    	// Uses a fresh map, so the caller's data isn't touched; the private overload adds the
    	// action id to it.
    	final Map<String, String> parameters = new HashMap<String, String>();
        parameters.put( "grid", grid );
        parameters.put( "cluster", cluster );

        return invokeJobsProcache( serviceUri, parameters, joblistRoot );
    }
    
    protected List<Job> invokeJobsProcache(
            final String serviceUri,
            final String grid,
            final String cluster,
                    final Map<String, String> parameters )
    throws
            JobcacheException,
            GridParseErrorException
    {
        return invokeJobsProcache( serviceUri, grid, cluster, parameters, new StringBuilder() );
    }
    
    protected List<Job> invokeJobsProcache(
            final String serviceUri,
            final String grid,
            final String cluster,
                    final Map<String, String> parameters,
                    final StringBuilder joblistRoot )
    throws
            JobcacheException,
            GridParseErrorException
    {
        // Writes grid, cluster and later "_actionid" into the caller's map, overwriting any values
        // already under those keys.
        parameters.put( "grid", grid );
        parameters.put( "cluster", cluster );
        
        return invokeJobsProcache( serviceUri, parameters, joblistRoot );
    }
                    
                    
    /**
     * Grid names listed in GRID_XML_PLUGINS are called with action "submitxml" and their raw
     * output is parsed; all others use "submit" and the output text is extracted first. The
     * builder passed in is handed to JobParser.parse, which may fill it with the list's root tag.
     */
    private List<Job> invokeJobsProcache (
            final String serviceUri,
            final Map<String, String> parameters,
            final StringBuilder joblistRoot )
    throws 
            JobcacheException,
            GridParseErrorException
    {
        List<Job> jobs;
        
        // A grid that is null or not listed takes the "submit" branch.
        if ( getXmlPlugins().contains( parameters.get( "grid" ) ) )
        {
            parameters.put( "_actionid", "submitxml" );
            jobs = JobParser.parse( 
                    raldanor().execute( serviceUri, parameters ),
                    joblistRoot );
        }
        else
        {
            parameters.put( "_actionid", "submit" );
            jobs = JobParser.parse( 
                    XMLUtils.getEfOutputText( raldanor().execute( serviceUri, parameters ) ),
                    joblistRoot );
        }
        
        return jobs;
    }
    
    /**
     * Same branch on the plugin set as for jobs, but parsed into a QueueList; it also writes grid,
     * cluster and "_actionid" into the caller's map.
     */
    protected QueueList invokeQueuesProcache(
            final String serviceUri,
            final String grid,
            final String cluster,
                    final Map<String, String> parameters )
    throws 
            JobcacheException,
            GridParseErrorException
    {
        parameters.put( "grid", grid );
        parameters.put( "cluster", cluster );
        
        QueueList queuelist;
        
        if ( getXmlPlugins().contains( parameters.get( "grid" ) ) )
        {
            parameters.put( "_actionid", "submitxml" );
            queuelist = QueueParser.parse(
                    raldanor().execute( serviceUri, parameters ) );
        }
        else
        {
            parameters.put( "_actionid", "submit" );
            queuelist = QueueParser.parse(
                    XMLUtils.getEfOutputText( raldanor().execute( serviceUri, parameters ) ) );
        }
        
        return queuelist;
    }

    /**
     * Returns the jobs whose ids are listed one per line in jobids. Both service ids must be set
     * even though each call uses only one of them. Parse errors are turned into an
     * EFErrorException; on the list path the error is first recorded as a grid error, on the
     * per-id path it is only logged.
     */
    protected List<Job> getJobsFromBackend(
            JobcacheManager jobcacheManager,
                    String jobids, String grid, String cluster) 
        throws EFErrorException, JobcacheException
    {
        final List<Job> resultJobs = new ArrayList<Job>();
        
        final String listJobsSid = getNotEmptyProperty( GRID_JOBCACHE_LIST_JOBS_SID );
        final String jobInfoSid = getNotEmptyProperty( GRID_JOBCACHE_JOB_INFO_SID );

        // Splitting on newlines into a set removes duplicates; for example "12\n13\n12" gives {12,
        // 13}, two ids, so the list call is used, while "12" alone uses the per-id call.
        final Set<String> jobidTokens = new HashSet<>( Arrays.asList( jobids.split( "\\n" ) ) );

        if ( jobidTokens.size() > JOB_INFO_EXECUTE_THRESHOLD )
        {
            List<Job> jobs = null;
            try {
                // Running the massive operation
                jobs = invokeJobsProcache(
                        listJobsSid, grid, cluster);
                // In case the output returned something, there are no errors on
                //   the backend - need to reset the cluster error situation.
                jobcacheManager.invalidateGridError( grid, cluster );
                // Filter retrieved list of jobs
                for ( final Job job : jobs )
                {
                    // Keeps a job if its id or array id was requested, its job manager equals
                    // grid, and cluster is void on either side or equal; a job with no cluster id
                    // therefore matches any requested cluster.
                    if ( ( jobidTokens.contains( job.getId() )
                            || jobidTokens.contains( job.getArrayId() ) )
                        && grid.equals( job.getJobManager() )
                        && ( EfUtils.isVoid( cluster ) || EfUtils.isVoid( job.getClusterId() )
                            || cluster.equals( job.getClusterId() ) ) )
                    {
                        resultJobs.add( job );
                    }
                }
            }
            catch (GridParseErrorException gpee)
            {
                final EFError efError = gpee.getEFError();
                // Stores the error for this grid and cluster so checkValidGridError and
                // getCurrentGridError can see it; if storing fails, its JobcacheException
                // propagates instead of the EFError.
                handleGridParseError( efError, grid, cluster, jobcacheManager );
                throw efError.toException();
            }
        }
        else
        {
            // not above threshold, query jobs one by one
            for ( final String jobid : jobidTokens )
            {
                // A new map per id, because each invocation adds grid, cluster and action id to
                // the map it gets.
                Map<String,String> parameters = new HashMap<>();
                parameters.put( PARAM_JOBID, jobid );

                try
                {
                    resultJobs.addAll( invokeJobsProcache(
                            jobInfoSid,
                            grid,
                            cluster,
                            parameters ) );
                }
                catch ( GridParseErrorException gpee )
                {
                    // Stops at the first failing id, dropping jobs already fetched for earlier
                    // ids, and does not record a grid error.
                    final EFError efError = gpee.getEFError();
                    logErrorEFError( efError, grid, cluster );
                    throw efError.toException();
                }
            }
        }
        
        return resultJobs;
    }
    
    protected void addExtraTagsAfterJoblist( final List<Job> jobs, StringBuilder joblistSB )
    {
        // nothing to do by default
    }
    
    protected GridError getCurrentGridError(GridClusterPair gcPair, JobcacheManager jobManager)
            throws JobcacheException
    {
        // With the default 60-second timeout and a current time of 1,000,000 ms, only errors newer
        // than 940,000 ms are returned.
        final long pastTimestamp = System.currentTimeMillis() - getGridErrorTimeoutMillis();
        return jobManager.getValidGridErrorNewerThan( gcPair, pastTimestamp );
    }
    
    protected GridError getCurrentGridError(
            String grid,
            String cluster,
            JobcacheManager jobManager)
            throws JobcacheException
    {
        return getCurrentGridError(
                new GridClusterPair(grid, cluster ), jobManager );
    }
    
    /**
     * Throws the stored EFError as an exception when the manager reports a valid error for the
     * pair; a JobcacheException from the lookup is logged and rethrown as a generic "Jobcache
     * error" EFErrorException.
     */
    protected void checkValidGridError (
            GridClusterPair gcPair,
            JobcacheManager jobManager )
            throws EFErrorException
    {
        try
        {
            GridError err = jobManager.getValidGridError( gcPair );
            if (err != null)
            {
                getLog().warn( String.format(
                        "Skipping operation - valid error for grid (%s) cluster (%s): %s",
                        gcPair.getGrid(),
                        gcPair.getCluster(), 
                        err.getEfError() ) );
                // Thrown inside the try, but only JobcacheException is caught below, so this
                // EFErrorException reaches the caller.
                throw err.getEfError().toException();
            }
        }
        catch (JobcacheException jce)
        {
            getLog().error( jce.getMessage(), jce );
            throw new EFErrorException( "Jobcache error", jce.getMessage() );
        }
    }
    
    protected void checkValidGridError (
            String grid,
            String cluster,
            JobcacheManager jobManager )
            throws EFErrorException
    {
        checkValidGridError( new GridClusterPair(grid, cluster ), jobManager );
    }
    
    /**
     * Logs like logErrorEFError and also stores the error through addOrUpdateGridError, which the
     * two log-only helpers don't do.
     */
    protected void handleGridParseError(
            final EFError efError, final String grid, final String cluster,
            JobcacheManager jobManager )
            throws JobcacheException
    {
        getLog().error( String.format(
                    "Error from backend cluster (%s) job manager (%s): %s",
                    cluster,
                    grid,
                    efError ) );
        jobManager.addOrUpdateGridError( new GridError( efError, grid, cluster ) );            
    }
    
    /**
     * Log only: the error is not stored, so later grid-error checks won't see it.
     */
    protected void logErrorEFError(
            final EFError efError,
            final String grid,
            final String cluster
            )
    {
        getLog().error( String.format(
                    "Error from backend cluster (%s) job manager (%s): %s",
                    cluster,
                    grid,
                    efError ) );
    }
    
    /**
     * Same message as logErrorEFError but at debug level.
     */
    protected void logDebugEFError(
            final EFError efError,
            final String grid,
            final String cluster
            )
    {
        getLog().debug( String.format(
                    "Error from backend cluster (%s) job manager (%s): %s",
                    cluster,
                    grid,
                    efError ) );
    }
}
