/*
 * Pairs a cluster id with its label, with no other cluster data.
 */
package com.raldanor.plugin.hpc.common.model

data class ClusterInfo (
        val clusterId: String,
        val clusterLabel: String
)
