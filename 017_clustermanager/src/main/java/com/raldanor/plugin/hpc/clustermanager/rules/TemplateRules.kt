/*
 * Offers each stored template as a rule whose cluster is scheduled for creation from that template
 * when it is requested. Both the listing and the rule itself carry the same admin-only allow ACL.
 * Queues come from parsing the template with the first parser that accepts it, and the host list
 * is always empty.
 */
package com.raldanor.plugin.hpc.clustermanager.rules

import com.raldanor.plugin.hpc.clustermanager.TemplateParser
import com.raldanor.plugin.hpc.clustermanager.backend.pcluster.ParallelClusterTemplateParser
import com.raldanor.plugin.hpc.common.api.ClusterRule
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.common.model.ClusterData
import com.raldanor.plugin.hpc.common.model.ClusterTemplate
import com.raldanor.plugin.hpc.common.model.HostData
import com.raldanor.plugin.hpc.common.model.QueueData
import com.raldanor.plugin.hpc.common.model.TemplateData

/**
 * A factory of rules which schedule the creation of a new cluster
 * from a given template.
 */
class TemplateRules(private val container: PluginContainer) : RuleFactory {
    override fun listRules(): Map<String, Pair<String, AclData>> = container.storage().listTemplates()
        .associate {
            it.id to (
                    it.name to AclData(
                        AclData.AclPriority.ALLOW, listOf(
                            "allow-to[applications:admin]",
                            "admin-only"
                        )
                    )
                    )
        }

    /**
     * Each findCluster call asks the cluster manager to schedule creation from this template with
     * an empty parameter map; nothing is cached between calls.
     */
    override fun rule(ruleId: String): ClusterRule = object: ClusterRule {

        override fun findCluster(container: PluginContainer): ClusterData =
            container.clusterManager().scheduleClusterForCreation(ruleId, emptyMap())

        // Each template queue becomes a QueueData with "-" and zero values in its other fields.
        override fun listQueues(): List<QueueData> = parseTemplate(container.storage().findTemplate(ruleId))
            .templateInfo
            .queues.map { QueueData(it, "-", "-", 0,0,0,0) }

        override fun acl(): AclData = AclData(
            AclData.AclPriority.ALLOW, listOf(
                "allow-to[applications:admin]",
                "admin-only"
            )
        )

        override fun listHosts(): List<HostData> = ArrayList()
    }

    private fun templateParsers(): List<TemplateParser<*>> = listOf(
        ParallelClusterTemplateParser
    )

    private fun parseTemplate(template: TemplateData): ClusterTemplate {
        // Only ParallelClusterTemplateParser is tried, so a template it does not accept throws.
        return templateParsers().firstOrNull { it.accept(template) }
            ?.parse(template)
            ?: throw Exception("No parser found for Template[id=${template.id}, name=${template.name}]")
    }
}
