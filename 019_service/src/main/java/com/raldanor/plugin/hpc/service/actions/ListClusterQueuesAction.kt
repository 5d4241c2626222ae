/*
 * Returns the queues of the requested cluster as XML, wrapped together with the cluster id in a
 * QueueList.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.QueueData
import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment

class ListClusterQueuesAction : Action<String> {
    override fun execute(env: HpcEnvironment): String {
        // A blank cluster id is reported as "-", with no queues.
        val clusterId = if (env.clusterId().isNotBlank()) env.clusterId() else "-"
        // Tests the raw environment id rather than clusterId, because "-" is not blank and would
        // otherwise start a lookup.
        val queues = if (env.clusterId().isNotBlank()) env.clusterManager().listClusterQueues(clusterId) else emptyList()
        val queueList = queueList(clusterId, queues)
        return queueList.marshalToXml()
    }

    private fun queueList(clusterId: String, queues: List<QueueData>): QueueList = QueueList(
            clusterId = clusterId,
            queues = queues
    )
}
