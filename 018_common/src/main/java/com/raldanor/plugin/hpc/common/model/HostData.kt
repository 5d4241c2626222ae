/*
 * Describes one cluster host: CPUs, status, resources, job slots and usage, plus a factory that
 * builds an unavailable host.
 */
package com.raldanor.plugin.hpc.common.model

data class HostData(
        val name: String,
        val clusterId: String,
        val ncpus: Int,
        val status: HostStatus,
        val resources: List<HostResource>,
        val jobSlots: Int,
        val usage: HostUsage
) {
    companion object {
        fun createUnavailableHost(hostName: String, clusterId: String, clusterState: String): HostData {
            // Only the grid status keeps the cluster's state; the other three read unavailable.
            val status = HostStatus("unavailable", "unavailable", "unavailable", clusterState)
            return HostData(hostName, clusterId, 0, status, listOf(),  0, HostUsage(0))
        }
    }
}
