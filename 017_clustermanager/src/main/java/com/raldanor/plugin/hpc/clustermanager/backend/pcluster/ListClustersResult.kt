/*
 * Wraps the non-null list of per-cluster summary items.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

class ListClustersResult (
    val clusters: List<ListClustersResultItem>
)
