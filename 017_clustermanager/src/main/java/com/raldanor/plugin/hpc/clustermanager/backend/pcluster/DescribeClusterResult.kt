/*
 * Holds one cluster's described state as read-only values, with nested types for the head node,
 * configuration and tags.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

/**
 * Only headNode may be null; times and statuses stay as unparsed strings, and as a plain class it
 * compares by reference.
 */
class DescribeClusterResult(
    val creationTime: String,
    val headNode: DescribeClusterResultHeadNode?,
    val version: String,
    val clusterConfiguration: DescribeClusterResultClusterConfiguration,
    val tags: List<DescribeClusterResultTag>,
    val cloudFormationStackStatus: String,
    val clusterName: String,
    val computeFleetStatus: String,
    val cloudformationStackArn: String,
    val lastUpdatedTime: String,
    val region: String,
    val clusterStatus: String
)
