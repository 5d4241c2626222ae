/*
 * Drives each ParallelCluster through a lifecycle whose states mirror the stored ClusterState
 * values one-to-one by name. The companion refresh runs one cycle in two phases. First, every
 * cluster's current state runs process concurrently, which starts pending backend operations or
 * purges expired deleted clusters. Then each cluster is looked up in the backend, and the state
 * reported there decides what is written to storage; for READY that choice is handed back to the
 * stored state's update, which syncs state, options and queues. A cluster the backend no longer
 * lists goes through clusterNotInList, which marks it DELETED except in DELETED and
 * WAITING_FOR_CREATION.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.plugin.hpc.common.CurrentTime
import com.raldanor.plugin.hpc.common.HpcConfigOptions.HpcDurationConfigOptions.HPCC_DELETED_CLUSTER_TTL
import com.raldanor.plugin.hpc.common.model.ClusterData
import com.raldanor.plugin.hpc.common.model.ClusterState
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.measureTime
import java.time.Duration
import kotlin.reflect.KFunction2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking

sealed class ParallelClusterState {

    /**
     * The simple class name of the state object, for example "READY" or "WAITING_FOR_CREATION" for
     * the nested objects; commonState depends on it matching a ClusterState constant exactly.
     */
    val name: String
        get() = this::class.simpleName!!

    /**
     * Only READY overrides this to true.
     */
    open fun acceptsJobs(): Boolean = false

    /**
     * READY, STARTING, STOPPING, STOPPED, WAITING_FOR_START and WAITING_FOR_STOP override this to
     * true.
     */
    open fun canExecuteCommands(): Boolean = false

    /**
     * Act on the cluster depending on its state
     */
    open fun process(container: PluginContainer, cluster: ParallelCluster) {

    }

    /**
     * Update the cluster state
     */
    open fun update(container: PluginContainer, cluster: ParallelCluster) {

    }

    /**
     * Update the cluster state
     */
    open fun refresh(container: PluginContainer, cluster: ParallelCluster) {
        // Update cluster status
        if (cluster.state != this) {
            // Here this is the state the backend reports and cluster still carries the stored
            // state, so storage is written only when they differ. For example, stored CREATING
            // with reported CREATING writes nothing, while stored STARTING with reported STOPPING
            // writes STOPPING. Only the state is written here; options are not.
            container.storage().updateCluster(cluster.id, commonState())
        }
    }

    /**
     * If a cluster is not listed in the list clusters call we assume it to be deleted.
     */
    open fun clusterNotInList(container: PluginContainer, cluster: ParallelCluster) {
        // Update the cluster state to DELETED, schedule removal
        container.storage().updateCluster(cluster.id, ClusterState.DELETED)
    }

    /**
     * Matches on name, so a state with no same-named ClusterState constant maps to UNKNOWN.
     */
    fun commonState() = ClusterState.values().find { it.name == this.name } ?: ClusterState.UNKNOWN

    /**
     * Resolves the cluster's named backend and casts it to the ParallelCluster scheduler backend,
     * so this holds only for clusters owned by that backend type.
     */
    fun backend(container: PluginContainer, cluster: ParallelCluster) =
        (container.backendFactory().backend(cluster.backendName) as ParallelClusterSchedulerBackend).parallelClusterBackend()

    companion object {

        // Lists all fifteen states, including the five WaitingForOperation objects.
        fun list(): List<ParallelClusterState> = listOf(
            CREATING,
            DELETED,
            DELETING,
            ERROR,
            READY,
            STARTING,
            STOPPED,
            STOPPING,
            UNKNOWN,
            UPDATING,
            WaitingForOperation.WAITING_FOR_CREATION,
            WaitingForOperation.WAITING_FOR_UPDATE,
            WaitingForOperation.WAITING_FOR_DELETION,
            WaitingForOperation.WAITING_FOR_START,
            WaitingForOperation.WAITING_FOR_STOP,
        )

        // The when is exhaustive over ClusterState, so adding a constant there needs a matching
        // branch here.
        fun from(data: ClusterData): ParallelClusterState = when (data.state) {
            ClusterState.CREATING -> CREATING
            ClusterState.DELETED -> DELETED
            ClusterState.DELETING -> DELETING
            ClusterState.ERROR -> ERROR
            ClusterState.READY -> READY
            ClusterState.STARTING -> STARTING
            ClusterState.STOPPED -> STOPPED
            ClusterState.STOPPING -> STOPPING
            ClusterState.UNKNOWN -> UNKNOWN
            ClusterState.UPDATING -> UPDATING
            ClusterState.WAITING_FOR_CREATION -> WaitingForOperation.WAITING_FOR_CREATION
            ClusterState.WAITING_FOR_UPDATE -> WaitingForOperation.WAITING_FOR_UPDATE
            ClusterState.WAITING_FOR_DELETION -> WaitingForOperation.WAITING_FOR_DELETION
            ClusterState.WAITING_FOR_START -> WaitingForOperation.WAITING_FOR_START
            ClusterState.WAITING_FOR_STOP -> WaitingForOperation.WAITING_FOR_STOP
        }

        fun refresh(container: PluginContainer, backend: ParallelClusterBackend, clusters: List<ParallelCluster>) {
            // Let each cluster act on its current state
            measureTime(container.log(), "processRequests") {
                // Each cluster's process runs in its own coroutine on the IO dispatcher, and
                // runBlocking with awaitAll holds the caller until every one has finished before
                // the update phase starts.
                runBlocking(Dispatchers.IO) {
                    clusters.map { cluster ->
                        async {
                            cluster.state.process(container, cluster)
                        }
                    }.awaitAll()
                }
            }

            measureTime(container.log(), "updateState") {
                // Clusters that share profile, region and role ARN form one group. Groups are
                // handled in parallel on the common pool, and clusters within a group are handled
                // one after another.
                clusters.groupBy {
                    Triple(it.options.profileName, it.options.region, it.options.pclusterRoleArn)
                }.entries.parallelStream().forEach { entry ->
                    entry.value.forEach { cluster ->
                        val current = backend.clusterInfo(cluster)
                        // A non-null result is the backend's current view of the cluster; its
                        // state, not the stored one, receives refresh.
                        if (current != null) {
                            // Get current cluster status, update
                            container.log().debug("Updating cluster data ${cluster.id} ${current.state}")
                            current.state.refresh(container, cluster)
                        } else {
                            // Here the stored state decides how a cluster missing from the backend
                            // is treated.
                            cluster.state.clusterNotInList(container, cluster)
                        }
                    }
                }
            }
        }
    }

    /**
     * True when an update ends in either READY or STOPPED.
     */
    private fun clusterUpdateHasJustFinished(cluster: ParallelCluster, updatedCluster: ParallelCluster): Boolean =
        cluster.state == UPDATING && setOf(READY, STOPPED).contains(updatedCluster.state)

    private fun clusterCreationHasJustFinished(cluster: ParallelCluster, updatedCluster: ParallelCluster): Boolean =
        cluster.state == CREATING && updatedCluster.state == READY

    /**
     * Fetches the cluster again from the backend. State and options are written together when
     * either has changed. When a create or update has just completed, the queue names are re-read
     * so storage matches the backend. A null result means the backend no longer lists the cluster.
     */
    protected fun updateClusterInfo(container: PluginContainer, cluster: ParallelCluster) {
        backend(container, cluster).clusterInfo(cluster).also {
            processUpdatedCluster -> if (processUpdatedCluster != null) {
                if (processUpdatedCluster.options != cluster.options || processUpdatedCluster.state != cluster.state) {
                    val clusterData = processUpdatedCluster.clusterData()
                    container.log().debug("updating cluster data for ${cluster.id} [state = ${clusterData.state}, options = ${clusterData.options}]")
                    container.storage().updateCluster(cluster.id, clusterData.state, clusterData.options)
                }
                // Example: stored CREATING and fetched READY gives true, so the queue list is
                // written if it differs, for instance from empty to ["q1", "q2"].
                if (clusterCreationHasJustFinished(cluster, processUpdatedCluster)) {
                    // The cluster has just finished the creation process: time to assign
                    // the created queues too
                    container.backendFactory().backend(cluster.backendName).listQueues(cluster.id).map { it.name }.also {
                        if (cluster.queues != it) {
                            container.storage().updateClusterQueues(cluster.id, it)
                        }
                    }
                } else if (clusterUpdateHasJustFinished(cluster, processUpdatedCluster)) {
                    // The cluster has just finished the update process: time to assign
                    // the updated queues too
                    container.backendFactory().backend(cluster.backendName).listQueues(cluster.id).map { it.name }.also {
                        if (cluster.queues != it) {
                            container.storage().updateClusterQueues(cluster.id, it)
                        }
                    }
                }
            } else {
                clusterNotInList(container, cluster)
            }
        }
    }

    /**
     * Within this class, update is reached through READY.refresh, which runs when the backend
     * reports READY while the stored state is one of these.
     */
    object CREATING : ParallelClusterState() {
        override fun update(container: PluginContainer, cluster: ParallelCluster) {
            updateClusterInfo(container, cluster)
        }
    }

    object DELETING : ParallelClusterState() {
        override fun update(container: PluginContainer, cluster: ParallelCluster) {
            updateClusterInfo(container, cluster)
        }
    }

    object DELETED : ParallelClusterState() {

        override fun process(container: PluginContainer, cluster: ParallelCluster) {
            // The moment the cluster entered DELETED, compared below in milliseconds against the
            // current time.
            val state = container.storage().getClusterTransitionTimeTo(cluster.id, ClusterState.DELETED)
            val now = currentTime().millis()
            // Example: with a one-hour TTL (3,600,000 ms), a cluster that became DELETED at time t
            // is purged on the first cycle after t + 3,600,000 ms.
            if (now - state > deletedClusterTtl(container).toMillis()) {
                container.log().debug("DELETED TTL expired for cluster ${cluster.id}")
                // Counts the stored applications that still reference this cluster id; any count
                // above zero postpones deletion to a later cycle.
                container.storage().listApplications().count { application ->
                    application.clusterId == cluster.id
                }.also {
                    if (it > 0) {
                        container.log().debug("Still have ${it} applications alive for cluster ${cluster.id}: not going to delete it.")
                    } else {
                        container.log().debug("Going to delete cluster ${cluster.id}")
                        container.storage().deleteCluster(cluster.id)
                    }
                }
            }
        }

        override fun clusterNotInList(container: PluginContainer, cluster: ParallelCluster) {
            // Do nothing: the cluster will either go away or cycle through TTL
        }

        private fun currentTime() = CurrentTime

        /**
         * The TTL is read from the plugin environment each time it is used.
         */
        private fun deletedClusterTtl(container: PluginContainer): Duration = HPCC_DELETED_CLUSTER_TTL.value(container.environment())
    }

    object STOPPING : ParallelClusterState() {

        override fun canExecuteCommands(): Boolean = true

        override fun update(container: PluginContainer, cluster: ParallelCluster) {
            updateClusterInfo(container, cluster)
        }
    }

    object STARTING : ParallelClusterState() {

        override fun canExecuteCommands(): Boolean = true

        override fun update(container: PluginContainer, cluster: ParallelCluster) {
            updateClusterInfo(container, cluster)
        }
    }

    object STOPPED : ParallelClusterState() {

        override fun canExecuteCommands(): Boolean = true
    }

    object UPDATING : ParallelClusterState() {
        override fun update(container: PluginContainer, cluster: ParallelCluster) {
            updateClusterInfo(container, cluster)
        }
    }

    /**
     * Without overrides, ERROR starts no operation and leaves storage alone until the backend
     * reports a different state.
     */
    object ERROR : ParallelClusterState()

    object READY : ParallelClusterState() {

        override fun acceptsJobs(): Boolean = true

        override fun canExecuteCommands(): Boolean = true

        /**
         * Delegates to the stored state's update. When the stored state is also READY, the default
         * no-op update runs, so nothing is written.
         */
        override fun refresh(container: PluginContainer, cluster: ParallelCluster) {
            cluster.state.update(container, cluster)
        }
    }

    object UNKNOWN : ParallelClusterState() {
        override fun update(container: PluginContainer, cluster: ParallelCluster) {
            updateClusterInfo(container, cluster)
        }
    }

    /**
     * The operation is an unbound backend method reference. It receives the resolved backend and
     * the cluster, and returns the cluster in its new state.
     */
    sealed class WaitingForOperation(private val operation: KFunction2<ParallelClusterBackend, ParallelCluster, ParallelCluster>) : ParallelClusterState() {

        override fun process(container: PluginContainer, cluster: ParallelCluster) {
            container.log().debug("${operation.name} for ${cluster.id} started")
            // The returned cluster's state replaces the waiting state in storage, so the operation
            // is not started again on the next cycle unless it returns the same waiting state.
            operation(backend(container, cluster), cluster).also {
                container.storage().updateCluster(cluster.id, it.commonState())
            }
        }

        object WAITING_FOR_CREATION : WaitingForOperation(ParallelClusterBackend::createCluster) {
            // We do not mark clusters as deleted if we are waiting for them to come in existence.
            override fun clusterNotInList(container: PluginContainer, cluster: ParallelCluster) {
            }
        }
        /**
         * Updating and deleting keep the default clusterNotInList, so a cluster missing from the
         * backend in either state is marked DELETED.
         */
        object WAITING_FOR_UPDATE : WaitingForOperation(ParallelClusterBackend::updateCluster)
        object WAITING_FOR_DELETION : WaitingForOperation(ParallelClusterBackend::deleteCluster)

        /**
         * Commands are allowed both while a start is pending and while a stop is pending.
         */
        object WAITING_FOR_START : WaitingForOperation(ParallelClusterBackend::startCluster) {
            override fun canExecuteCommands(): Boolean = true
        }

        object WAITING_FOR_STOP: WaitingForOperation(ParallelClusterBackend::stopCluster) {
            override fun canExecuteCommands(): Boolean = true
        }
    }

}
