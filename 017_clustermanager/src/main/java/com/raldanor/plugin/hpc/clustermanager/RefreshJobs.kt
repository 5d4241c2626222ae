/*
 * Refreshes each distinct cluster of the stored applications once, running the per-cluster
 * refreshes through pmap.
 */
package com.raldanor.plugin.hpc.clustermanager

import com.raldanor.plugin.hpc.common.pmap

internal suspend fun DefaultClusterManager.refreshJobs() =
    storage().listApplications().map { it.clusterId }.distinct().pmap { clusterId ->
        refreshClusterJobs(clusterId)
    }
