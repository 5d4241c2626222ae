/*
 * Holds a host's usage, which here is only its running job count.
 */
package com.raldanor.plugin.hpc.common.model

data class HostUsage(
        val runningJobs: Int
)
