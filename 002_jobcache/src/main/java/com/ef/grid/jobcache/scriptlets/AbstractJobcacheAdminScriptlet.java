/*
 * Adds helpers for admin scriptlets on top of the job-cache base class: building a database
 * manager from the same four database settings the base class uses, and turning the table and
 * target parameters into enum values. Both parsers accept any letter case and report a missing or
 * unknown value as IllegalArgumentException naming the parameter.
 */
package com.ef.grid.jobcache.scriptlets;

import com.ef.grid.jobcache.DatabaseManager;
import com.ef.grid.jobcache.JobcacheException;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.strategy.scriptlet.Configuration;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.MissingConfigurationException;

import java.util.Locale;

abstract class AbstractJobcacheAdminScriptlet extends AbstractJobcacheScriptlet
{

    protected enum TableId
    {
        JOBS,
        GRIDERRORS
    }

    protected enum TargetId
    {
        ALL,
        SPOOLER,
        NOSPOOLER
    }

    protected AbstractJobcacheAdminScriptlet( ScriptletEnvironment env )
    {
        super( env );
    }

    /**
     * Reads URL, driver, user name and password from the configuration on each call and hands them
     * to a new DatabaseManager, so each call yields a separate manager.
     */
    protected final DatabaseManager createDatabaseManager()
            throws
            MissingConfigurationException,
            UnauthorizedOperationException,
            JobcacheException
    {

        final String dbUrl = raldanor()
                .getConfiguration()
                .getSetting( Configuration.Setting.EF_DB_URL );
        final String dbCustomDriver = raldanor()
                .getConfiguration()
                .getSetting( Configuration.Setting.EF_DB_DRIVER );
        final String user = raldanor()
                .getConfiguration()
                .getSetting( Configuration.Setting.EF_DB_USER_NAME );
        final String pass = raldanor()
                .getConfiguration()
                .getSetting( Configuration.Setting.EF_DB_USER_PASSWORD );

        return new DatabaseManager( dbUrl, dbCustomDriver, user, pass );
    }

    protected TableId getTableId( final String tableId )
    {
        try
        {
            // Upper-casing with Locale.US keeps parsing independent of the server locale; for
            // example "jobs" or "Jobs" gives JOBS, while "foo" gives the "Invalid value (foo)"
            // message.
            return TableId.valueOf( tableId.toUpperCase( Locale.US ) );
        }
        catch ( IllegalArgumentException iae )
        {
            throw new IllegalArgumentException(
                    "Invalid value (" + tableId + ") for parameter (table)"
            );
        }
        catch ( NullPointerException npe )
        {
            // A null parameter fails in toUpperCase with NullPointerException, which is reported
            // here as the parameter being missing.
            throw new IllegalArgumentException(
                    "Missing parameter (table)"
            );
        }
    }

    protected TargetId getTargetId( final String targetId )
    {
        try
        {
            // Same scheme as getTableId: "spooler" gives SPOOLER, null is reported as missing and
            // any other unknown word as invalid.
            return TargetId.valueOf( targetId.toUpperCase( Locale.US ) );
        }
        catch ( IllegalArgumentException iae )
        {
            throw new IllegalArgumentException(
                    "Invalid value (" + targetId + ") for parameter (target)"
            );
        }
        catch ( NullPointerException npe )
        {
            throw new IllegalArgumentException(
                    "Missing parameter (target)"
            );
        }
    }
}
