/*
 * Stateless singleton returning the mapper's application rows as a list of maps.
 */
package com.raldanor.plugin.hpc.storage.mybatis

internal object ListApplications : (HpcStorageMapper) -> List<Map<String, Any>> {
    override fun invoke(it: HpcStorageMapper) = it.loadApplications()
}
