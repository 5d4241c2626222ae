/*
 * Used as a JobFilter callback, it narrows the filter to one cluster with a one-element clusterIds
 * list.
 */
package com.raldanor.plugin.hpc.clustermanager

import com.raldanor.plugin.hpc.common.model.JobFilter

internal class ClusterIdFilter(private val clusterId: String) : (JobFilter) -> Unit {
    override fun invoke(listJobs: JobFilter) {
        listJobs.clusterIds = listOf(clusterId)
    }
}
