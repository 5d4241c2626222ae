/*
 * Stateless singleton returning the mapper's cluster rows as a list of maps.
 */
package com.raldanor.plugin.hpc.storage.mybatis

internal object ListClusters : (HpcStorageMapper) -> List<Map<String, Any>> {
    override fun invoke(it: HpcStorageMapper) = it.loadClusters()
}
