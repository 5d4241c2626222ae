/*
 * Updates a cluster's state and options, then records a cluster event for the new state through
 * the same mapper.
 */
package com.raldanor.plugin.hpc.storage.mybatis

import com.raldanor.plugin.hpc.common.model.ClusterState
import com.raldanor.plugin.hpc.common.model.Entity

internal class UpdateClusterAction (
    private val clusterId: String,
    private val state: ClusterState,
    private val options: String
) : (HpcStorageMapper) -> Unit {

    override fun invoke(it: HpcStorageMapper) {
        it.updateCluster(clusterId, state, options)
        // The event is written without checking how many rows the update touched.
        MyBatisStorage.insertEvent(it, Entity.CLUSTER.name, state.name, clusterId)
    }

}
