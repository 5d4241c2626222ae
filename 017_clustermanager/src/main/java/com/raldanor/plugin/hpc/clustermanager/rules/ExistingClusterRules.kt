/*
 * Exposes each stored cluster that accepts jobs as a rule keyed by the cluster id, and builds
 * rules that look up that cluster, its queues and its hosts by the same id when called.
 */
package com.raldanor.plugin.hpc.clustermanager.rules

import com.raldanor.plugin.hpc.common.api.ClusterRule
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.common.model.ClusterData
import com.raldanor.plugin.hpc.common.model.HostData
import com.raldanor.plugin.hpc.common.model.QueueData

/**
 * Factory of [ClusterRule] which allows access to an already existing
 * cluster
 */
class ExistingClusterRules(private val container: PluginContainer) : RuleFactory {
    override fun listRules(): Map<String, Pair<String, AclData>> =
        container.storage().listClusters()
            .filter { it.acceptsJobs() }
            .associate { it.id to (it.label to it.acl) }

    override fun rule(ruleId: String): ClusterRule {
        // The rule keeps only the id, so every call queries again; this method does not check that
        // the cluster exists or accepts jobs.
        return object : ClusterRule {

            /**
             * Uses the container passed in, while the other members use the factory's own
             * container.
             */
            override fun findCluster(container: PluginContainer): ClusterData =
                container.storage().findCluster(ruleId)

            override fun listQueues(): List<QueueData> = container.clusterManager().listClusterQueues(ruleId)

            override fun acl(): AclData = findCluster(container).acl

            override fun listHosts(): List<HostData> = container.clusterManager().listHosts(ruleId)
        }
    }

}
