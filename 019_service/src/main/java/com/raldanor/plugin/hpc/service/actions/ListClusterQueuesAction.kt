package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment

class ListClusterQueuesAction : Action<String> {
    override fun execute(env: HpcEnvironment): String {
        // A blank cluster id is reported as "-". Unlike the other actions, no stored cluster is
        // looked up.
        val clusterId = if (env.clusterId().isNotBlank()) env.clusterId() else "-"
        val queueList = queueList(clusterId)
        return queueList.marshalToXml()
    }

    private fun queueList(clusterId: String): QueueList = QueueList(
            clusterId = clusterId,
            queues = emptyList()
    )
}
