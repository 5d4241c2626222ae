/*
 * Wraps one transfer action with checks against the stored application and a compensating
 * rollback. execute runs transfer only when the application is valid. If transfer returns false or
 * the application became invalid meanwhile, execute sets the state to ERROR, runs rollback with
 * its result ignored, and returns false.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.ApplicationState
import com.raldanor.plugin.hpc.common.model.EntityNotFoundException

class ParallelClusterDataTransferStep(
    val container: PluginContainer,
    val description: String,
    val transfer: (ApplicationData) -> Boolean,
    val rollback: (ApplicationData) -> Boolean = { true }
) {
    fun execute(application: ApplicationData): Boolean {
        return if (isValid(application)) {
            if (transfer(application) && isValid(application)) {
                true
            } else {
                container.applicationManager().updateApplicationState(application, ApplicationState.ERROR)
                rollback(application)
                false
            }
        } else {
            false
        }
    }

    // Reloads the application by id. A missing application or one already in ERROR counts as
    // invalid.
    private fun isValid(application: ApplicationData) =
        try {
            container.storage().findApplication(application.id)
        } catch (ex: EntityNotFoundException) {
            null
        }?.let { upToDateApplication -> upToDateApplication.state != ApplicationState.ERROR } ?: false
}
