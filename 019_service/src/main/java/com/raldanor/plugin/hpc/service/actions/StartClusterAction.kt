/*
 * Asks the cluster manager to schedule the given cluster for start, then returns a success element
 * right after scheduling.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import org.w3c.dom.Element

class StartClusterAction(private val clusterId: String) : Action<Element> {

    override fun execute(env: HpcEnvironment): Element {
        env.clusterManager().scheduleClusterForStart(clusterId)
        return success("Cluster start scheduled")
    }
}
