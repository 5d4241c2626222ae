package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.plugin.hpc.common.api.Storage
import com.raldanor.plugin.hpc.common.model.ApplicationData

/**
 * The stored cluster the application runs on.
 */
fun cluster(storage: Storage, application: ApplicationData): ParallelCluster =
    ParallelCluster(storage.findCluster(application.clusterId))
