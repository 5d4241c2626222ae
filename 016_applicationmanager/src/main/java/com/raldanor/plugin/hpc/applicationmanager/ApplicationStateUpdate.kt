/*
 * Captures an application, a target state and a list of states, then applies them to whichever
 * Storage the function is later invoked with.
 */
package com.raldanor.plugin.hpc.applicationmanager

import com.raldanor.plugin.hpc.common.api.Storage
import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.ApplicationState

/**
 * Assigns a state to a ApplicationData.
 */
internal class ApplicationStateUpdate(
        private val application: ApplicationData,
        private val state: ApplicationState,
        private val from: List<ApplicationState>,
) : (Storage) -> Boolean {

    /**
     * The Boolean from Storage is returned unchanged.
     */
    override fun invoke(storage: Storage): Boolean =
            storage.updateApplicationState(application, state, from)

}
