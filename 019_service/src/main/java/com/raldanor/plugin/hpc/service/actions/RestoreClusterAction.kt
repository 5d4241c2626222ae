package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import org.w3c.dom.Element

/**
 * Action to schedule a cluster for restore.
 * @param clusterId ID of the cluster.
 */
class RestoreClusterAction(private val clusterId: String) : Action<Element> {
    override fun execute(env: HpcEnvironment): Element {
        env.clusterManager().scheduleClusterForRestore(clusterId)
        return success("Cluster restore scheduled.")
    }
}
