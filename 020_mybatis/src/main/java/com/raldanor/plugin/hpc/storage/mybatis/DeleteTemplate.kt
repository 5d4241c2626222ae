/*
 * Deletes one template by id through the mapper it is given.
 */
package com.raldanor.plugin.hpc.storage.mybatis

internal class DeleteTemplate(private val templateId: String) : (HpcStorageMapper) -> Unit {
    override fun invoke(it: HpcStorageMapper) =
        it.deleteTemplate(templateId)
}
