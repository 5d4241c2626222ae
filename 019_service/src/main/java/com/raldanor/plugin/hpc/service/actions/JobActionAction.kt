package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.JobAction
import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment

class JobActionAction : Action<String> {
    override fun execute(env: HpcEnvironment): String {
        val clusterId = if (env.clusterId().isNotBlank()) env.clusterId() else retrieveFirstClusterId(env.storage())
        // When no cluster id can be found, nothing is executed and an empty string is returned.
        return clusterId?.let { execute(env, it) } ?: ""
    }

    fun execute(env: HpcEnvironment, clusterId: String): String {
        // The action name must match a JobAction constant once upper-cased, or valueOf throws
        // IllegalArgumentException.
        val action = JobAction.valueOf(env.actionName().toUpperCase())
        val clusterManager = env.clusterManager()
        val jobIds = env.jobId().split("\n")
        val (applicationIds, actualJobIds) = jobIds.partition { it.startsWith("app://") }
        clusterManager.applicationAction(applicationIds.map { it.removePrefix("app://") }, action)
        return env.clusterManager().jobAction(clusterId, actualJobIds, action)
    }
}
