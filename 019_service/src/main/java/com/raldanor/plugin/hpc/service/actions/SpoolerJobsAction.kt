/*
 * Lists a spooler's jobs as XML. It fetches the jobs that the cluster manager reports for the
 * environment's spooler directory and keeps only one cluster's jobs. It then marshals them, with
 * that cluster's id and label, into a DetailedJobList.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.JobInfo
import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import com.raldanor.plugin.hpc.service.Utils

class SpoolerJobsAction : Action<String> {

    override fun execute(env: HpcEnvironment): String {
        val clusterManager = env.clusterManager()
        val spoolerJobs = clusterManager.spoolerJobs(env.spoolerDirUri())

        // These are the distinct cluster ids of the jobs. With no jobs the set is empty, and an
        // empty string is returned instead of XML.
        val clusters = spoolerJobs.map { it.clusterId }.toSet()
        if (clusters.isNullOrEmpty())
            return ""

        if (clusters.size > 1)
            env.log().warn("${clusters.size} clusters associated with the spooler: ${env.spoolerDirUri()}. " +
                    "Currently we support only one cluster per spooler. " +
                    "Jobs are going to be listed only for cluster: ${clusters.first()}.")

        // toSet keeps first-appearance order, so with several clusters the cluster of the first
        // listed job is used.
        val clusterId = clusters.first()
        val clusterLabel = clusterManager.clusterInfo(clusterId).clusterLabel
        val filteredJobList = spoolerJobs.filter { it.clusterId == clusterId }
        return Utils.marshalToXml(jobList(clusterId, clusterLabel, filteredJobList))
    }

    private fun jobList(clusterId: String, clusterLabel: String, jobList: List<JobInfo>) =
        DetailedJobList(clusterId, clusterLabel, jobList)
}
