/*
 * Holds one template and inserts it through whichever mapper it is invoked with.
 */
package com.raldanor.plugin.hpc.storage.mybatis

import com.raldanor.plugin.hpc.common.model.TemplateData

internal class AddTemplate(private val template: TemplateData) : (HpcStorageMapper) -> Unit {
    override fun invoke(it: HpcStorageMapper) = it.insertTemplate(template)
}
