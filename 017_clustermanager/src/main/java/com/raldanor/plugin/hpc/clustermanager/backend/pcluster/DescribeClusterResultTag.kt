/*
 * Holds one key/value string pair; the constructor takes value before key.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

class DescribeClusterResultTag(
    val value: String,
    val key: String
)
