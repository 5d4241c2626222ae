/*
 * Lists rules saved in storage and rebuilds each one from its stored JSON options as an instance
 * of its stored class name.
 */
package com.raldanor.plugin.hpc.clustermanager.rules

import com.raldanor.plugin.hpc.common.api.ClusterRule
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.model.AclData

class StoredRules(private val container: PluginContainer) : RuleFactory {
    override fun listRules(): Map<String, Pair<String, AclData>> = container.storage().listRules()
        .associate { it.id to (it.label to it.acl) }

    override fun rule(ruleId: String): ClusterRule {
        val ruleData = container.storage().findRule(ruleId)
        // An unknown class name, or a class that is not a ClusterRule, throws here.
        return gson.fromJson(ruleData.options, Class.forName(ruleData.type)) as ClusterRule
    }

}
