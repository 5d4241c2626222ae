/*
 * Fetches one job's details together with its cluster's label and returns them as XML, falling
 * back to the first stored cluster when no cluster id is given.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.api.ClusterManager
import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment

class JobInfoAction : Action<String> {
    override fun execute(env: HpcEnvironment): String {
        val clusterManager = env.clusterManager()
        val jobId = env.jobId()
        val clusterId = if (env.clusterId()
                        .isNotBlank()
        ) env.clusterId() else retrieveFirstClusterId(env.storage())
        // With no cluster id found, an empty string is passed on as the cluster id.
        return jobList(clusterManager, jobId, clusterId ?: "").marshalToXml()
    }

    private fun jobList(clusterManager: ClusterManager, jobId: String, clusterId: String): DetailedJobList {
        val job = if (jobId.startsWith("app://"))
            clusterManager.applicationInfo(jobId.removePrefix("app://"))
        else
            clusterManager.jobInfo(jobId, clusterId)
        val clusterInfo = clusterManager.clusterInfo(clusterId)
        return DetailedJobList(clusterId, clusterInfo.clusterLabel, job)
    }


}
