/*
 * Answers a status query for one spooler: it looks up the spooler named by the spoolerUri property
 * and returns its EF_SPOOLER_STATUS metadata, or "No_jobs" when that metadata is unset.
 */
package com.ef.grid.jobcache.scriptlets;

import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.repository.SpoolerDetails;

/**
 * Retrieves the required metadata for a spooler status.
 */
public class SpoolerStatus extends AbstractJobcacheScriptlet {

    public SpoolerStatus(ScriptletEnvironment raldanor) {
        super(raldanor);
    }
    
    //-----------------------
    // Scriptlet operations
    //-----------------------

    public String run() throws EFErrorException {
        try {
            //Return the status stored in the spooler metadata, "No_jobs" if not set
            String spoolerUri = getNotEmptyProperty("spoolerUri");
            SpoolerDetails spooler = raldanor().getSpooler(spoolerUri);
            // An unknown spooler is reported as an error rather than as "No_jobs", so a caller can
            // tell a missing spooler from one without jobs.
            if (spooler == null) {
                getLog().error("Error retrieving spooler status for spooler (" + spoolerUri + ")");
                throw new EFErrorException("", "Error retrieving spooler status for spooler (" + spoolerUri + ")");
            } else {
                String status = spooler.getMetadata("EF_SPOOLER_STATUS");
                return status != null ? status : "No_jobs";
            }
        } catch (Exception e) {
            // Any exception, including the one thrown just above, is logged here again and
            // rewrapped with its message only.
            getLog().error(e.getMessage(), e);
            throw new EFErrorException("", e.getMessage());
        } 
    }

}
