package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.plugin.hpc.common.api.HpcBackend

/**
 * A scheduler backend on ParallelCluster clusters, which hands out their life-cycle backend.
 */
interface ParallelClusterSchedulerBackend : HpcBackend {
    fun parallelClusterBackend(): ParallelClusterBackend
}
