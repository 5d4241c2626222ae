/*
 * Loads one rule by id as a map, or null when none.
 */
package com.raldanor.plugin.hpc.storage.mybatis

internal class FindRule(private val ruleId: String) : (HpcStorageMapper) -> Map<String, Any>? {
    override fun invoke(it: HpcStorageMapper) = it.loadRule(ruleId)
}
