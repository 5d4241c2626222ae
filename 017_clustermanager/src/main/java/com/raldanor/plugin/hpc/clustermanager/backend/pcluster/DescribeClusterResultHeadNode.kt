/*
 * Holds a head node's launch time, instance id, both IP addresses, type and state as unparsed
 * strings.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

class DescribeClusterResultHeadNode(
    val launchTime: String,
    val instanceId: String,
    val publicIpAddress: String,
    val instanceType: String,
    val state: String,
    val privateIpAddress: String
)
