/*
 * Removes a cluster row, then the events and SSM command logs stored under the CLUSTER entity name
 * for the same id.
 */
package com.raldanor.plugin.hpc.storage.mybatis

import com.raldanor.plugin.hpc.common.model.Entity

internal class DeleteCluster(private val clusterId: String) : (HpcStorageMapper) -> Unit {
    override fun invoke(it: HpcStorageMapper) {
        // cluster itself
        it.deleteCluster(clusterId)
        // cluster events
        it.deleteEvents(Entity.CLUSTER.name, clusterId)
        // cluster SSM commands logs
        it.deleteSsmCommandLog(Entity.CLUSTER.name, clusterId)
    }
}
