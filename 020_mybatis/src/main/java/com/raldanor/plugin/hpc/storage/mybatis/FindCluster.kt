/*
 * Loads one cluster by id as a map, or null when missing.
 */
package com.raldanor.plugin.hpc.storage.mybatis

internal class FindCluster(private val clusterId: String) : (HpcStorageMapper) -> Map<String, Any>? {
    override fun invoke(it: HpcStorageMapper) = it.loadCluster(clusterId)
}
