package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.model.ApplicationData

/**
 * a sequence of steps for data transfer on a Parallel Cluster instance
 */
class ParallelClusterDataTransferStepSequence(private val container: PluginContainer,
                                              private vararg val steps: ParallelClusterDataTransferStep) {

    /**
     * execute all steps in order condier them successful only if all steps execute successfully
     * in case of failure perform a rollback of the previously executed steps
     * @param application ef application deailt
     */
    fun execute(application: ApplicationData): Boolean {
        steps.forEachIndexed { index, step ->
            if (!step.execute(application)) {
                // Only steps before the failed one are rolled back; if the first step fails, index
                // is -1 and the loop does nothing.
                rollback(index - 1, application)
                return false
            }
        }
        return true
    }

    private fun rollback(index: Int, application: ApplicationData) {
        // Undo in reverse order, latest executed step first.
        for (i in index  downTo 0) {
            val step = steps[i]
            val result = step.rollback(application)
            if (!result) {
                // A failed rollback is only logged; the earlier steps are still rolled back and
                // execute still returns false.
                container.log().error("Data transfer step ${step.description} failed")
            }
        }
    }
}
