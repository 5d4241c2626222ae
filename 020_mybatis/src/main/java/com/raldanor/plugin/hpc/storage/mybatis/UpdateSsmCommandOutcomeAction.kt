/*
 * Records the outcome of an operation on an entity in the SSM command log. The entity and outcome
 * enums are passed to the mapper by name, and the message may be null.
 */
package com.raldanor.plugin.hpc.storage.mybatis

import com.raldanor.plugin.hpc.common.model.Entity
import com.raldanor.plugin.hpc.common.model.SsmCommandData.SsmOutcome

internal class UpdateSsmCommandOutcomeAction (
    private val entity: Entity,
    private val entityId: String,
    private val operation: String,
    private val outcome: SsmOutcome,
    private val message: String?
) : (HpcStorageMapper) -> Unit {

    override fun invoke(it: HpcStorageMapper) {
        it.updateSsmCommandLog(entity.name, entityId, operation, outcome.name, message)
    }

}
