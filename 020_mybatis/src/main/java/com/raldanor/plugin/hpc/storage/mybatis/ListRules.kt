/*
 * Stateless singleton returning the mapper's rule rows as a list of maps.
 */
package com.raldanor.plugin.hpc.storage.mybatis

internal object ListRules : (HpcStorageMapper) -> List<Map<String, Any>> {
    override fun invoke(it: HpcStorageMapper) = it.loadRules()
}
