/*
 * Fetches one SSM command log entry for an entity kind, id and operation, or null, using the same
 * three keys as the matching delete.
 */
package com.raldanor.plugin.hpc.storage.mybatis

import com.raldanor.plugin.hpc.common.model.Entity

internal class LoadSsmCommandLog(private val entity: Entity,
                                 private val entityId: String,
                                 private val operation: String) : (HpcStorageMapper) -> Map<String, Any>? {

    override fun invoke(it: HpcStorageMapper) =
        it.loadSsmCommandLog(entity.name, entityId, operation)
}
