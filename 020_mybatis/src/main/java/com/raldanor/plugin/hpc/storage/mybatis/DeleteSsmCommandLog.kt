/*
 * Deletes SSM command log entries matching an entity kind, entity id and operation, passing the
 * entity as its enum name.
 */
package com.raldanor.plugin.hpc.storage.mybatis

import com.raldanor.plugin.hpc.common.model.Entity

internal class DeleteSsmCommandLog(private val entity: Entity,
                                   private val entityId: String,
                                   private val operation: String) : (HpcStorageMapper) -> Unit {

    override fun invoke(it: HpcStorageMapper) =
        it.deleteSsmCommandLog(entity.name, entityId, operation)
}
