/*
 * Wraps storing a cluster's queues, given as a list of strings, as a function over a mapper.
 */
package com.raldanor.plugin.hpc.storage.mybatis

import com.raldanor.plugin.hpc.common.model.QueueData

internal class UpdateClusterQueuesAction (private val clusterId: String, private val queues: List<String>) : (HpcStorageMapper) -> Unit {

    override fun invoke(it: HpcStorageMapper) {
        it.updateClusterQueues(clusterId, queues)
    }

}
