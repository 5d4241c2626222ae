/*
 * Moves an application to a new state, subject to the list of allowed source states. It records an
 * event through the same mapper only when a row changed.
 */
package com.raldanor.plugin.hpc.storage.mybatis

import com.raldanor.plugin.hpc.common.model.ApplicationState
import com.raldanor.plugin.hpc.common.model.Entity

internal class UpdateApplicationStateAction (
        private val applicationId: String,
        private val state: ApplicationState,
        private val from: List<ApplicationState>) : (HpcStorageMapper) -> Boolean {

    override fun invoke(it: HpcStorageMapper): Boolean {
        // The row count decides the result: 0 returns false and writes no event, and 1 returns
        // true and writes one event.
        return (it.updateApplicationState(applicationId, state, from) > 0).also { updated ->
            if (updated) {
                MyBatisStorage.insertEvent(it, Entity.APPLICATION.name, state.name, applicationId)
            }
        }
    }

}
