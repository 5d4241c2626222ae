/*
 * Stateless singleton that invokes the mapper's parameterless rule deletion.
 */
package com.raldanor.plugin.hpc.storage.mybatis

internal object RemoveAllRules : (HpcStorageMapper) -> Unit {
    override fun invoke(it: HpcStorageMapper) = it.deleteRules()
}
