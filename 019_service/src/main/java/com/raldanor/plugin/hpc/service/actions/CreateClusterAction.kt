/*
 * Schedules a new cluster from the environment's template and returns a success Element naming
 * that cluster.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import org.w3c.dom.Element

/**
 * Action schedule a new cluster for creation.
 */
class CreateClusterAction : Action<Element> {
    override fun execute(env: HpcEnvironment): Element {
        // Read once so the same name goes into both the parameters and the message.
        val clusterName = env.clusterName()
        env.clusterManager().scheduleClusterForCreation(
            env.templateId(),
            mapOf("clusterName" to clusterName, "userMode" to env.userMode())
        )
        return success("Creation of $clusterName scheduled.")
    }
}
