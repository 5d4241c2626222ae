/*
 * Captures an application and a job ID and applies both to whichever Storage the function is
 * invoked with.
 */
package com.raldanor.plugin.hpc.applicationmanager

import com.raldanor.plugin.hpc.common.api.Storage
import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.ApplicationState

/**
 * Assigns jobId and state to an ApplicationData
 */
internal class JobSubmissionUpdate(
        private val application: ApplicationData,
        private val jobId: String,
) : (Storage) -> Boolean {

    /**
     * The new state is always SUBMITTED, and the only state passed in the from-list is SUBMITTING.
     */
    override fun invoke(storage: Storage): Boolean =
            storage.updateJobIdAndState(application, jobId,
                ApplicationState.SUBMITTED, listOf(ApplicationState.SUBMITTING))

}
