/*
 * Immutable record of one command tied to an entity, an operation and a cluster.
 */
package com.raldanor.plugin.hpc.common.model

data class SsmCommandData(
    val entity: Entity,
    val entityId: String,
    val operation: String,
    val clusterId: String,
    val commandId: String,
    val command: String,
    val s3Fallback: Boolean = false,
    val outcome: SsmOutcome = SsmOutcome.RUNNING,
    val message: String? = null
) {

    /**
     * A record built without an outcome defaults to RUNNING.
     */
    enum class SsmOutcome {
        SUCCESS,
        ERROR,
        RUNNING
    }

}
