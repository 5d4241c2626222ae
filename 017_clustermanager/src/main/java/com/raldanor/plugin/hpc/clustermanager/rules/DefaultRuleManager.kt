/*
 * Routes rule lookups to the stored-rule and existing-cluster factories by their unique name, and
 * merges their rule lists under ids that join the factory name and the rule id with a slash.
 */
package com.raldanor.plugin.hpc.clustermanager.rules

import com.raldanor.plugin.hpc.common.api.ClusterRule
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.model.AclData

/**
 * Default implementation of [RuleManager]
 */
class DefaultRuleManager(container: PluginContainer) : RuleManager {


    private val factories: Map<String, RuleFactory> = listOf(
        StoredRules(container),

        ExistingClusterRules(container)
    ).associateBy { it.uniqueName() }

    override fun findRule(ruleId: String): ClusterRule {
        val id = RuleId.fromString(ruleId)
        // For "StoredRules/abc", the factory "StoredRules" resolves the id "abc"; an unknown
        // factory name throws here.
        return factories[id.factoryName]?.rule(id.id)
            ?: throw IllegalArgumentException("No rule found with name ${id.factoryName}")
    }

    override fun listRules(): Map<String, Pair<String, AclData>> = factories.values.flatMap { factory ->
        factory.listRules().map {
            RuleId(factory.uniqueName(), it.key).stringValue() to it.value
        }
    }.toMap()
}
