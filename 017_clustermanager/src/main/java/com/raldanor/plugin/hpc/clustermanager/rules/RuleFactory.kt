package com.raldanor.plugin.hpc.clustermanager.rules

import com.raldanor.plugin.hpc.common.api.ClusterRule
import com.raldanor.plugin.hpc.common.model.AclData

/**
 * A factory which creates [ClusterRule].
 */
interface RuleFactory {
    /**
     * A unique name in the context of all factories
     */
    fun uniqueName(): String = this::class.simpleName!!

    /**
     * List all rules created by this factory. The rules can be mapped to
     * a display name
     *
     * @return The list of rules created by this factory. Map key is the rule id, map value
     * is a pair whose first element is a display name for this rule and second element
     * is the ACL associated to the rule.
     */
    fun listRules(): Map<String, Pair<String, AclData>>

    /**
     * Return the [ClusterRule] associated with the given [ruleId]. It is
     * expected to be an id returned by [listRules]
     */
    fun rule(ruleId: String): ClusterRule
}
