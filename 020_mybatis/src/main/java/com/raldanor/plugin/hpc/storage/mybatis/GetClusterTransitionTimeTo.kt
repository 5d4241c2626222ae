/*
 * Returns the event time, or null, recorded for a cluster reaching the given state, matched by the
 * CLUSTER entity name, state name and id.
 */
package com.raldanor.plugin.hpc.storage.mybatis

import com.raldanor.plugin.hpc.common.model.ClusterState
import com.raldanor.plugin.hpc.common.model.Entity

internal class GetClusterTransitionTimeTo(private val state: ClusterState,
                                          private val clusterId: String): (HpcStorageMapper) -> Long? {
    override fun invoke(it: HpcStorageMapper) = it.eventTime(Entity.CLUSTER.name, state.name, clusterId)
}
