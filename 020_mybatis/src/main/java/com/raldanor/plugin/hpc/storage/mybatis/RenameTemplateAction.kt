/*
 * Wraps a template rename as a mapper function; a null name is passed to the mapper unchanged.
 */
package com.raldanor.plugin.hpc.storage.mybatis

internal class RenameTemplateAction(private val templateId: String, private val templateName: String?) : (HpcStorageMapper) -> Unit {

    override fun invoke(it: HpcStorageMapper) {
        it.renameTemplate(templateId, templateName)
    }

}
