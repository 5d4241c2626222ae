/*
 * Refreshes the stored status of data spoolers flagged with EF_SPOOLER_REQUIRE_STATUS "true",
 * which SpoolerJobs sets when a session first reads a spooler's jobs. It queries all such
 * spoolers, keeps those whose EF_SPOOLER_STATUS is not yet final, and passes them with a job cache
 * manager to SpoolerStatusUpdater.
 */
package com.ef.grid.jobcache.scriptlets;

import com.ef.grid.jobcache.CompositeJobStatus;
import com.ef.grid.jobcache.JobcacheException;
import com.ef.grid.jobcache.JobcacheManager;
import com.ef.grid.jobcache.SpoolerStatusUpdater;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.service.InvalidQueryException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.MissingConfigurationException;
import com.raldanor.repository.SpoolerDetails;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Trigger scriptlet performing the status update of spoolers in the repository.
 */
public class TriggerSpoolerStatus extends AbstractJobcacheScriptlet {
    
    public TriggerSpoolerStatus(ScriptletEnvironment scriptletEnvironment) {
        super(scriptletEnvironment);
    }

    //-----------------------
    // Scriptlet operations
    //-----------------------

    public void run() throws MissingConfigurationException, 
                       UnauthorizedOperationException, 
                       JobcacheException, 
                       InvalidQueryException {
        getLog().info("BEGIN");

        // The manager is closed even if the update throws, but unlike the other triggers no
        // exception is caught, so a failure skips the END log and reaches the caller.
        try (JobcacheManager jobcacheManager = createJobcacheManager()) {
            
            List<SpoolerDetails> spoolersRequiringStatus = raldanor().queryAllSpoolers(s -> "data".equals(s.getType()) &&
                    "true".equals(s.getMetadata("EF_SPOOLER_REQUIRE_STATUS")));
            
            new SpoolerStatusUpdater(raldanor()).updateStatus(jobcacheManager, filterSpoolers(spoolersRequiringStatus));
        }
        getLog().info("END");
    }

    //Discard spoolers already with a final status
    private List<SpoolerDetails> filterSpoolers(List<SpoolerDetails> spoolersWithJobs) {

        // Spoolers with a final status are not recomputed on each run; the raw metadata passed in
        // is null when never set.
        return spoolersWithJobs.stream()
            .filter(sd -> !CompositeJobStatus.isFinalStatus(sd.getMetadata("EF_SPOOLER_STATUS")))
            .collect(Collectors.toList());
    }
}
