/*
 * Loads one template by id as a map, or null when none.
 */
package com.raldanor.plugin.hpc.storage.mybatis

internal class FindTemplate(private val templateId: String) : (HpcStorageMapper) -> Map<String, Any>? {
    override fun invoke(it: HpcStorageMapper) = it.loadTemplate(templateId)
}
