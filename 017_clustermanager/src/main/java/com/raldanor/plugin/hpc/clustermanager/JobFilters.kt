package com.raldanor.plugin.hpc.clustermanager

import com.raldanor.plugin.hpc.clustermanager.refreshJobs as refreshAllClustersJobs

/** Jobs of the given applications. */
internal fun spoolerJobsFilter(applicationIds: List<String>) = ApplicationIdsFilter(applicationIds)

/** Jobs of one cluster. */
internal fun listJobsFilter(clusterId: String) = ClusterIdFilter(clusterId)

/**
 * Refreshes the jobs of every cluster with applications; the alias reaches the extension that
 * DefaultClusterManager's own refreshJobs() hides.
 */
internal suspend fun refreshJobsTask(clusterManager: DefaultClusterManager) = clusterManager.refreshAllClustersJobs()
