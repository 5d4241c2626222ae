/*
 * Exposes cluster lifecycle, spooler and job operations for clusters handled by a
 * ParallelClusterBackend, with scheduler work sent over SSM. Lifecycle, template, info, spooler
 * and data-copy calls go to one ParallelClusterBackend created with this object. Host, queue, job
 * and submit calls build a new SlurmOverSsmBackend on each call from the stored cluster's SSM
 * connection params. Several calls first check ParallelClusterState and, when the cluster can't
 * run commands, return an empty list, an unavailable host or a message instead of contacting it.
 * Most public methods run inside measureTime under their operation name.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.plugin.hpc.clustermanager.backend.slurm.SlurmCommands
import com.raldanor.plugin.hpc.clustermanager.backend.slurm.SlurmOverSsmBackend
import com.raldanor.plugin.hpc.clustermanager.backend.ssm.SsmAsyncTasks
import com.raldanor.plugin.hpc.clustermanager.backend.ssm.SsmBackend
import com.raldanor.plugin.hpc.clustermanager.backend.ssm.SsmConnectionParams
import com.raldanor.plugin.hpc.common.HpcConfigOptions.HpcStringConfigOptions.HPCC_SLURM_BIN_PATH
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.measureTime
import com.raldanor.plugin.hpc.common.tryAndLog
import com.raldanor.plugin.hpc.common.api.Storage
import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.ClusterData
import com.raldanor.plugin.hpc.common.model.ClusterState
import com.raldanor.plugin.hpc.common.model.ClusterTemplate
import com.raldanor.plugin.hpc.common.model.HostData
import com.raldanor.plugin.hpc.common.model.JobAction
import com.raldanor.plugin.hpc.common.model.QueueData
import com.raldanor.plugin.hpc.common.model.SpoolerFileInfo
import com.raldanor.plugin.hpc.common.model.SubmittedJobData
import org.apache.avalon.framework.logger.Logger

class ParallelClusterSlurmBackend(private val container: PluginContainer) : ParallelClusterSchedulerBackend {

    /**
     * Created once at construction and shared by every lifecycle call and by refreshClusters, so
     * all of them use the same backend instance.
     */
    private val parallelClusterBackend: ParallelClusterBackend = DefaultParallelClusterBackend(container)
    /**
     * Cluster ids are resolved through this store on each call rather than cached in this class.
     */
    private val storage: Storage = container.storage()

    private val log: Logger = container.log()

    /**
     * The availability check uses the state from ParallelClusterState.from, but the unavailable
     * label uses the stored cluster.state uppercased, so a state named Stopped is reported as
     * STOPPED.
     */
    override fun hostInfo(hostName: String, clusterId: String): HostData {
        val cluster = storage.findCluster(clusterId)
        return if (parallelClusterState(cluster).canExecuteCommands())
            slurmBackend(clusterId).hostInfo(hostName, clusterId)
        else
            HostData.createUnavailableHost(hostName, clusterId, cluster.state.name.uppercase())
    }

    /**
     * Each lifecycle method wraps the ClusterData in ParallelCluster, delegates, and returns the
     * backend's resulting cluster rather than the input. The return inside the measureTime block
     * exits the whole function, which Kotlin only allows because that block is an inline lambda.
     */
    fun createCluster(cluster: ClusterData): ClusterData = measureTime(log, "createCluster") {
        return parallelClusterBackend.createCluster(ParallelCluster(cluster)).clusterData()
    }

    fun updateCluster(cluster: ClusterData): ClusterData = measureTime(log, "updateCluster") {
        return parallelClusterBackend.updateCluster(ParallelCluster(cluster)).clusterData()
    }

    fun deleteCluster(cluster: ClusterData): ClusterData = measureTime(log, "deleteCluster") {
        return parallelClusterBackend.deleteCluster(ParallelCluster(cluster)).clusterData()
    }

    fun stopCluster(cluster: ClusterData): ClusterData = measureTime(log, "stopCluster") {
        return parallelClusterBackend.stopCluster(ParallelCluster(cluster)).clusterData()
    }

    fun startCluster(cluster: ClusterData): ClusterData = measureTime(log, "startCluster") {
        return parallelClusterBackend.startCluster(ParallelCluster(cluster)).clusterData()
    }

    /**
     * Keys pass through unchanged, and each backend-specific state is mapped to the common
     * ClusterState through commonState.
     */
    override fun clusterList(profileName: String, region: String, roleArn: String): Map<String, ClusterState> =
            measureTime(log, "clusterList") {
                return parallelClusterBackend.clusterList(profileName, region, roleArn)
                        .mapValues { it.value.commonState() }
            }

    override fun prepareApplication(application: ApplicationData) = measureTime(log, "prepareApplication") {
        parallelClusterBackend.prepareApplication(application)
    }

    /**
     * Converts every ClusterData to a ParallelCluster first, so refresh receives the same cluster
     * set in order.
     */
    override fun refreshClusters(clusters: List<ClusterData>) = refreshPClusters(clusters.map { parallelCluster(it) })

    /**
     * Pending SSM async tasks are checked before the scheduler refreshes the cluster's jobs.
     */
    override suspend fun refreshJobs(clusterId: String) {
        val cluster = parallelCluster(clusterId)
        checkSSMTasks(cluster)
        slurmBackend(clusterId).refreshJobs(clusterId)
    }

    suspend fun checkSSMTasks(cluster: ParallelCluster) {
        measureTime(log, "checkSsmAsyncTasks") {
            // This skips the task check entirely when the cluster can't execute commands. Here the
            // ParallelCluster's own state is used, not ParallelClusterState.from.
            if (cluster.state.canExecuteCommands())
                // Wrapped in tryAndLog with a message naming the cluster id.
                tryAndLog(container.log(), "SSM async tasks check failed for cluster ${cluster.id}") {
                    ssmAsyncTasks(cluster).check()
                }
        }
    }

    private fun refreshPClusters(clusters: List<ParallelCluster>) =
        ParallelClusterState.refresh(container, parallelClusterBackend(), clusters)

    /**
     * Builds the cluster only from the given data and input, without calling any backend.
     */
    override fun importedCluster(cluster: ClusterData, input: Map<String, String>): ClusterData =
        ParallelCluster(cluster, input).clusterData()

    override fun clusterFromTemplate(clusterTemplate: ClusterTemplate,
        input: Map<String, String>): ClusterData =
        measureTime(log, "clusterFromTemplate") {
        // The cast throws ClassCastException when a template of another type is passed, so callers
        // must pass a ParallelClusterTemplate.
        return parallelClusterBackend.clusterFromTemplate(clusterTemplate as ParallelClusterTemplate,
            ParallelClusterCreationParameters(input)
        ).clusterData()
    }

    /**
     * Returns null when the backend has no info for the cluster. Otherwise the queue names come
     * from listQueues, so they are an empty list whenever the stored cluster can't execute
     * commands.
     */
    override fun clusterData(cluster: ClusterData): ClusterData? = measureTime(log, "clusterData") {
        return parallelClusterBackend().clusterInfo(parallelCluster(cluster))?.clusterData()
            ?.copy(queues = listQueues(cluster.id).map { it.name })
    }

    override fun browseRspooler(
        application: ApplicationData,
        path: String,
        sortBy: String
    ): List<SpoolerFileInfo> = measureTime(log, "browseRspooler") {
        return parallelClusterBackend.browseRspooler(application, path, sortBy)
    }

    override fun copyToLocalSpooler(application: ApplicationData, fileNames: String, path: String, localSpooler: String) =
        measureTime(log, "copyToLocalSpooler") {
        parallelClusterBackend.copyToLocalSpooler(application, fileNames, path, localSpooler)
    }

    override fun deleteRemoteData(application: ApplicationData) = measureTime(log, "deleteRemoteData") {
        parallelClusterBackend.deleteRemoteData(application)
    }

    override fun submit(application: ApplicationData) = measureTime(log, "submit") {
        slurmBackend(application.clusterId).submit(application)
    }

    override fun prepareRemoteForSubmit(application: ApplicationData) {
        measureTime(log, "prepareRemoteForSubmit") {
            parallelClusterBackend().prepareSubmit(application)
        }
    }

    override fun copyDataFromLocal(application: ApplicationData) {
        measureTime(log, "copyDataFromLocal") {
            parallelClusterBackend().copyDataFromLocal(application)
        }
    }

    /**
     * Only builds the command string and never runs it. The job name and remote paths come from
     * RemoteApplication, the scheduler bin path comes from the environment config, and the job
     * input fields are passed through as given.
     */
    override fun getSubmitCommand(application: ApplicationData): String {
        val remoteApplication = RemoteApplication(container, application)
        return SlurmCommands.submitJob(
            remoteApplication.jobName(),
            remoteApplication.remoteEnvironmentScriptPath(),
            slurmBinPath(),
            remoteApplication.remoteSpoolerPath(),
            application.jobInput.queue,
            application.jobInput.project,
            application.jobInput.host,
            application.jobInput.submitopts,
            application.jobInput.stdout,
            application.jobInput.stderr)
    }

    override fun checkSubmission(application: ApplicationData) {
        measureTime(log, "checkSubmission") {
            slurmBackend(application.clusterId).checkSubmission(application)
        }
    }

    /**
     * Without a return keyword, the if/else value becomes the result of the measureTime block.
     */
    override fun listHosts(clusterId: String): List<HostData> = measureTime(log, "listHosts") {
        if (parallelClusterState(clusterId).canExecuteCommands())
            slurmBackend(clusterId).listHosts(clusterId)
        else
            emptyList()
    }

    /**
     * Matches the stored efStatus exactly. Any other value, including different casing, gets only
     * VIEW_DETAILS. Only Running offers OUTPUT, only Suspended offers RELEASE and only Pending
     * offers HOLD.
     */
    override fun listJobActions(clusterId: String, jobId: String): List<JobAction> =
        when (storage.findJob(clusterId, jobId).status.efStatus) {
            "Running" -> listOf(JobAction.KILL, JobAction.HISTORY, JobAction.OUTPUT, JobAction.VIEW_DETAILS)
            "Suspended" -> listOf(JobAction.KILL, JobAction.RELEASE, JobAction.HISTORY, JobAction.VIEW_DETAILS)
            "Pending" -> listOf(JobAction.KILL, JobAction.HOLD, JobAction.HISTORY, JobAction.VIEW_DETAILS)
            else -> listOf(JobAction.VIEW_DETAILS)
        }

    override fun listQueues(clusterId: String): List<QueueData> = measureTime(log, "listQueues") {
        return if (parallelClusterState(storage.findCluster(clusterId)).canExecuteCommands())
            slurmBackend(clusterId).listQueues(clusterId)
        else
            emptyList()
    }

    /**
     * Unlike listQueues and jobAction, this runs no state check before contacting the scheduler.
     */
    override fun jobInfo(clusterId: String, jobId: String): SubmittedJobData? = measureTime(log, "jobInfo") {
        return slurmBackend(clusterId).jobInfo(jobId)
    }

    /**
     * When the state check fails, the early return hands back a message instead of throwing. When
     * tryAndLog yields null, the caller gets an empty string.
     */
    override fun jobAction(clusterId: String, jobIds: List<String>, action: JobAction): String = measureTime(log, "jobAction") {
        tryAndLog(log, "job action ${action.name} failed on cluster $clusterId") {

            if (!parallelClusterState(storage.findCluster(clusterId)).canExecuteCommands())
                return "Command ${action.name} can not be executed on cluster $clusterId"

            slurmBackend(clusterId).jobAction(jobIds, action)
        } ?: ""
    }

    /**
     * The chain goes from the id to the stored ClusterData, then to the ParallelCluster connection
     * params, then to a new SlurmOverSsmBackend. The cast requires SSM params and throws
     * ClassCastException for any other kind.
     */
    private fun slurmBackend(clusterId: String): SlurmOverSsmBackend =
        slurmBackend(storage.findCluster(clusterId))

    private fun slurmBackend(clusterData: ClusterData): SlurmOverSsmBackend =
            slurmBackend(
                    ParallelCluster(clusterData).connectionParams() as SsmConnectionParams
            )

    private fun slurmBackend(options: SsmConnectionParams): SlurmOverSsmBackend =
            SlurmOverSsmBackend(container, options)

    /**
     * A new SsmAsyncTasks and SsmBackend are built on each check, tied to the cluster id and its
     * SSM connection params.
     */
    private fun ssmAsyncTasks(cluster: ParallelCluster): SsmAsyncTasks =
        SsmAsyncTasks(container, cluster.id, SsmBackend(container, cluster.connectionParams() as SsmConnectionParams))

    private fun parallelCluster(cluster: ClusterData): ParallelCluster = ParallelCluster(cluster)

    private fun parallelCluster(clusterId: String): ParallelCluster =
        ParallelCluster(storage.findCluster(clusterId))

    /**
     * The same instance is handed to ParallelClusterState.refresh and to interface callers.
     */
    override fun parallelClusterBackend(): ParallelClusterBackend = this.parallelClusterBackend

    /**
     * Read from the container environment on each submit-command build, so a change to the config
     * is picked up by the next call.
     */
    private fun slurmBinPath(): String = HPCC_SLURM_BIN_PATH.value(container.environment())

    /**
     * hostInfo, listHosts, listQueues and jobAction gate their command execution through this
     * derived state.
     */
    private fun parallelClusterState(cluster: ClusterData) = ParallelClusterState.from(cluster)

    private fun parallelClusterState(clusterId: String) = parallelClusterState(storage.findCluster(clusterId))
}
