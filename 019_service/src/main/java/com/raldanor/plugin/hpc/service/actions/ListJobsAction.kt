/*
 * Produces the XML job list for one cluster, using the environment's cluster id or, when it is
 * blank, the first cluster found in storage. The public execute resolves the id, and the private
 * overload asks the cluster manager for the cluster's label and jobs, wraps them in a
 * DetailedJobList and marshals it.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.JobInfo
import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment

class ListJobsAction : Action<String> {

    override fun execute(env: HpcEnvironment): String {
        val clusterId = env.clusterId()
        val safeClusterId = if (clusterId.isBlank()) {
            // if the cluster id is blank, fall back to the first available cluster.
            retrieveFirstClusterId(env.storage())
        } else {
            clusterId
        }
        return execute(env, safeClusterId)
    }

    private fun execute(env: HpcEnvironment, clusterId: String?): String =
            if (clusterId != null) {
                jobList(
                        clusterId,
                        env.clusterManager().clusterInfo(clusterId).clusterLabel,
                        env.clusterManager().listJobs(clusterId)
                ) ?: jobList("-", "-", emptyList())
            } else {
                // With no id to use, a placeholder list with "-" for id and label and no jobs is
                // marshalled, so the result is still well-formed XML.
                jobList("-", "-", emptyList())
            }.marshalToXml()


    // *********************************************************************************************
    // FACTORY
    // *********************************************************************************************

    private fun jobList(clusterId: String, clusterLabel: String, jobs: List<JobInfo>) =
            DetailedJobList(clusterId, clusterLabel, jobs)
}
