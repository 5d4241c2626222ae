package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.common.model.HostData
import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment

/**
 * Action to retrieve host info. If the specified cluster ID is empty,
 * the id of the first existing cluster is taken.
 */
class HostInfoAction : Action<String> {
    override fun execute(env: HpcEnvironment): String {
        val clusterId = env.clusterId()
        // Blank IDs, including whitespace-only ones, fall back to the first stored cluster, which
        // may be null.
        val id = if (clusterId.isBlank()) retrieveFirstClusterId(env.storage()) else clusterId
        return execute(env, id)
    }

    /**
     * A null ID yields an empty string instead of XML.
     */
    private fun execute(env: HpcEnvironment, clusterId: String?): String =
        clusterId?.let {
            hostList(clusterId,
                env.clusterManager().describeCluster(clusterId).acl,
                env.clusterManager().hostInfo(env.host(), clusterId)
            )
                .marshalToXml()
        } ?: ""

    /**
     * The single host is wrapped as a one-element list.
     */
    private fun hostList(clusterId: String, acl: AclData, hostInfo: HostData) =
        HostList(clusterId, acl, listOf(hostInfo))
}
