/*
 * Stateless singleton returning the mapper's template rows as a list of maps.
 */
package com.raldanor.plugin.hpc.storage.mybatis

internal object ListTemplates : (HpcStorageMapper) -> List<Map<String, Any>> {
    override fun invoke(it: HpcStorageMapper) = it.loadTemplates()
}
