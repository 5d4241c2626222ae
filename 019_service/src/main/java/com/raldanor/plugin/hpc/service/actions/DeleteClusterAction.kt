package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import org.w3c.dom.Element

/**
 * Action schedule a cluster for deletion.
 * @param clusterId ID of the cluster.
 */
class DeleteClusterAction(private val clusterId: String) : Action<Element> {
    override fun execute(env: HpcEnvironment): Element {
        // This only schedules deletion, so success means scheduling returned, not that the cluster
        // is gone.
        env.clusterManager().scheduleClusterForDeletion(clusterId)
        return success("Cluster deletion scheduled.")
    }
}
