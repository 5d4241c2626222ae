/*
 * Declares a rule that picks a cluster, given the plug-in container so it can reach other parts,
 * and that exposes its queues, hosts and access list.
 */
package com.raldanor.plugin.hpc.common.api

import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.common.model.ClusterData
import com.raldanor.plugin.hpc.common.model.HostData
import com.raldanor.plugin.hpc.common.model.QueueData

/**
 * A rule choosing the cluster an application runs on.
 */
interface ClusterRule {
    fun findCluster(container: PluginContainer): ClusterData
    fun listQueues(): List<QueueData>
    fun acl(): AclData
    fun listHosts(): List<HostData>
}
