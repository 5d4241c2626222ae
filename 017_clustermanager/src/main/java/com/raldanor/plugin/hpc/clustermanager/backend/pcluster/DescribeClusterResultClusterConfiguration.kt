/*
 * Wraps a cluster's configuration as a single read-only url string.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

class DescribeClusterResultClusterConfiguration (
    val url: String
)
