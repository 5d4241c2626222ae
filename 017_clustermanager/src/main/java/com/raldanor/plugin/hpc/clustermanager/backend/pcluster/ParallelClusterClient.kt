package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

/**
 * A pcluster command line tool: clusters are named by id, config is the cluster configuration text.
 */
interface ParallelClusterClient {
    /** Null when the status cannot be read; a missing cluster gives status DELETED. */
    fun clusterInfo(cluster: ParallelCluster): ParallelClusterInfo?
    fun createCluster(region: String, config: String, name: String)
    fun updateCluster(region: String, config: String, name: String)
    fun deleteCluster(region: String, name: String)
    fun stopCluster(region: String, name: String)
    fun startCluster(region: String, name: String)
    /** Cluster name to state, for the clusters of the region. */
    fun clusterList(region: String): Map<String, ParallelClusterState>
}
