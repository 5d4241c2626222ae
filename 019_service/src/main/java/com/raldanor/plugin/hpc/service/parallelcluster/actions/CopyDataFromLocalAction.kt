/*
 * Copies an application's local data through the backend named by its cluster, which is found from
 * the application's cluster id, then reports success.
 */
package com.raldanor.plugin.hpc.service.parallelcluster.actions

import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import org.w3c.dom.Element

class CopyDataFromLocalAction(
    private val applicationId: String
): Action<Element> {
    override fun execute(env: HpcEnvironment): Element {
        val application = env.storage().findApplication(applicationId)
        val cluster = env.storage().findCluster(application.clusterId)
        env.backendFactory().backend(cluster.backendName).copyDataFromLocal(application)
        // Reached only if the copy call returns without throwing.
        return success()
    }
}
