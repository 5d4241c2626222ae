package com.raldanor.plugin.hpc.clustermanager

/**
 * Scheduler type of a cluster.
 */
enum class Scheduler {
    /**
     * Only SLURM is named; any other scheduler has to map to UNKNOWN.
     */
    SLURM,
    UNKNOWN
}
