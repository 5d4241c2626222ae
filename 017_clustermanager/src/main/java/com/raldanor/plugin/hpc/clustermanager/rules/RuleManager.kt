package com.raldanor.plugin.hpc.clustermanager.rules

import com.raldanor.plugin.hpc.common.api.ClusterRule
import com.raldanor.plugin.hpc.common.model.AclData

/**
 * Finds and lists cluster rules; rule ids take the form "factory/id".
 */
interface RuleManager {
    fun findRule(ruleId: String): ClusterRule

    /** Rule id to (display name, ACL). */
    fun listRules(): Map<String, Pair<String, AclData>>
}
