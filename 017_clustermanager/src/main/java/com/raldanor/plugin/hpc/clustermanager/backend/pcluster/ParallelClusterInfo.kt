/*
 * Holds a snapshot of one Parallel Cluster's state: its overall status, the master host's status
 * and addresses, and the compute fleet's status, with every field except status defaulting to
 * UNKNOWN or null. The nested status enum turns each raw cluster status into a
 * ParallelClusterState through efState.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

data class ParallelClusterInfo(
    val status: ParallelClusterStatus,
    val masterServerStatus: ParallelClusterHostStatus = ParallelClusterHostStatus.UNKNOWN,
    val clusterUser: String? = null,
    val masterPrivateIp: String? = null,
    val masterPublicIp: String? = null,
    val masterInstanceId: String? = null,
    val cloudformationStackArn: String? = null,
    val computeFleetStatus: ParallelClusterHostStatus = ParallelClusterHostStatus.UNKNOWN
) {
    @Suppress("unused")
    enum class ParallelClusterStatus(val efState: ParallelClusterState) {
        CREATE_IN_PROGRESS(ParallelClusterState.CREATING),
        /**
         * The mapping is many-to-one, so it cannot be reversed: CREATE_COMPLETE and
         * UPDATE_COMPLETE both give READY, and all three *_FAILED values give ERROR.
         */
        CREATE_COMPLETE(ParallelClusterState.READY),
        CREATE_FAILED(ParallelClusterState.ERROR),
        UPDATE_IN_PROGRESS(ParallelClusterState.UPDATING),
        UPDATE_COMPLETE(ParallelClusterState.READY),
        UPDATE_FAILED(ParallelClusterState.ERROR),
        DELETE_IN_PROGRESS(ParallelClusterState.DELETING),
        DELETE_FAILED(ParallelClusterState.ERROR),
        DELETED(ParallelClusterState.DELETED),
        STOP_IN_PROGRESS(ParallelClusterState.STOPPING),
        STOPPED(ParallelClusterState.STOPPED),
        START_IN_PROGRESS(ParallelClusterState.STARTING),
        UNKNOWN(ParallelClusterState.UNKNOWN);
    }

    @Suppress("unused")
    enum class ParallelClusterHostStatus {
        RUNNING,
        STOPPED,
        STOPPING,
        STARTING,
        STOP_REQUESTED,
        START_REQUESTED,
        UNKNOWN
    }
}
