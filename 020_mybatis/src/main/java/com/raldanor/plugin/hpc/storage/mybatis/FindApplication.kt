/*
 * Loads one application by id as a map, or null when none is found.
 */
package com.raldanor.plugin.hpc.storage.mybatis

internal class FindApplication(private val applicationId: String) : (HpcStorageMapper) -> Map<String, Any>? {
    override fun invoke(it: HpcStorageMapper) = it.loadApplication(applicationId)
}
