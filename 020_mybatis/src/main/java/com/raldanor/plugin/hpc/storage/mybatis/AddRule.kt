/*
 * Wraps one rule as a function that inserts it through the given mapper.
 */
package com.raldanor.plugin.hpc.storage.mybatis

import com.raldanor.plugin.hpc.common.model.ClusterRuleData

internal class AddRule(private val rule: ClusterRuleData) : (HpcStorageMapper) -> Unit {
    override fun invoke(it: HpcStorageMapper) = it.insertRule(rule)
}
