package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import org.w3c.dom.Element

/**
 * Action to share a cluster with the groups of acl, a comma separated list.
 */
class ShareClusterAction(private val clusterId: String, private val acl: String) : Action<Element> {
    override fun execute(env: HpcEnvironment): Element {
        env.clusterManager().shareCluster(clusterId, acl.split(",").map { it.trim() }.filter { it.isNotEmpty() })
        return success("Cluster successfully shared.")
    }
}
