package com.raldanor.plugin.hpc.applicationmanager

import com.raldanor.plugin.hpc.common.api.Storage
import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.ApplicationState

/**
 * Marks a completed application as completed, but only while it is still in the submitted state.
 * An application that is not completed is left as it is.
 */
internal class SubmittedApplicationUpdate(
        private val completed: Boolean,
        private val application: ApplicationData,
        private val manager: DefaultApplicationManager
) : (Storage) -> Boolean {

    /**
     * Only a completed application is written; the storage call's result is returned as is.
     */
    override fun invoke(storage: Storage): Boolean =
            if (completed) {
                // The move to COMPLETED is allowed only from SUBMITTED.
                storage.updateApplicationState(
                    application, ApplicationState.COMPLETED, listOf(ApplicationState.SUBMITTED))
            } else {
                // An unfinished application needs no change, so this counts as success.
                true
            }

}
