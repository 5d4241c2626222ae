/*
 * Holds a cluster's id, label, state, backend, scheduler, queues, ACL and remote user mapper. The
 * options string defaults to "{}".
 */
package com.raldanor.plugin.hpc.common.model

import com.raldanor.plugin.hpc.common.remoteuser.RemoteUserMapper

@Suppress("ConstructorParameterNaming")
data class ClusterData (
    val id: String,
    val label: String,
    val state: ClusterState,
    val backendName: String,
    val scheduler: String,
    val queues: List<String>,
    @Suppress("ConstructorParameterNaming")
    val acl: AclData,
    val remoteUserMapper: RemoteUserMapper,
    val options: String = "{}"
) {
    /**
     * Delegates to the state, so this is true only when the cluster is READY.
     */
    fun acceptsJobs() = state.acceptsJobs()
}
