/*
 * Wraps a cluster rename as a function, so it can be run against any HpcStorageMapper passed in.
 */
package com.raldanor.plugin.hpc.storage.mybatis

internal class RenameClusterAction (private val clusterId: String, private val clusterLabel: String) : (HpcStorageMapper) -> Unit {

    override fun invoke(it: HpcStorageMapper) {
        it.renameCluster(clusterId, clusterLabel)
    }

}
