/*
 * Holds one cluster's summary: name, stack status, stack ARN, region, version and cluster status,
 * all as strings.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

class ListClustersResultItem(
    val clusterName: String,
    val cloudformationStackStatus: String,
    val cloudformationStackArn: String,
    val region: String,
    val version: String,
    val clusterStatus: String
)
