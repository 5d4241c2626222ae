/*
 * Carries a single read-only message string, with no other fields or behavior.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

class DescribeClusterResultError(
    val message: String
)
