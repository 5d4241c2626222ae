/*
 * Holds an AWS region, a scheduler and a list of queue names together as one value.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.plugin.hpc.clustermanager.Scheduler

data class ParallelClusterConfig(
    val awsRegion: String,
    val scheduler: Scheduler,
    val queues: List<String>
)
