/*
 * Stands in for a real HPC backend by returning fixed host, queue, job and file data, while
 * recording clusters and jobs in the Storage it is given. Cluster creation and deletion first
 * write an interim state to storage, then schedule a timer that writes the final state by cluster
 * id after 60 seconds. Job actions either return canned text (history, output) or rewrite the
 * status of stored jobs through updateJobStatus, whose statuses listJobActions in turn maps to the
 * actions offered next.
 */
package com.raldanor.plugin.hpc.clustermanager.backend

import com.raldanor.plugin.hpc.common.api.HpcBackend
import com.raldanor.plugin.hpc.common.api.Storage
import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.common.model.AclData.AclPriority.ALLOW
import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.ClusterData
import com.raldanor.plugin.hpc.common.model.ClusterState
import com.raldanor.plugin.hpc.common.model.ClusterState.CREATING
import com.raldanor.plugin.hpc.common.model.ClusterState.DELETED
import com.raldanor.plugin.hpc.common.model.ClusterState.DELETING
import com.raldanor.plugin.hpc.common.model.ClusterState.READY
import com.raldanor.plugin.hpc.common.model.ClusterTemplate
import com.raldanor.plugin.hpc.common.model.FileType
import com.raldanor.plugin.hpc.common.model.HostData
import com.raldanor.plugin.hpc.common.model.HostResource
import com.raldanor.plugin.hpc.common.model.HostStatus
import com.raldanor.plugin.hpc.common.model.HostUsage
import com.raldanor.plugin.hpc.common.model.JobAction
import com.raldanor.plugin.hpc.common.model.JobInfo
import com.raldanor.plugin.hpc.common.model.JobStatus
import com.raldanor.plugin.hpc.common.model.QueueData
import com.raldanor.plugin.hpc.common.model.SpoolerFileInfo
import com.raldanor.plugin.hpc.common.model.SubmittedJobData
import com.raldanor.plugin.hpc.common.remoteuser.LocalUserAsRemoteUserMapper
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

/**
 * This class is returned by the [DefaultHpcBackendFactory] for every backend name it does not recognize.
 */
class MockHpcBackend(val storage: Storage) : HpcBackend {

    /**
     * Echoes the requested host and cluster names into one fixed host with one slot, one CPU,
     * status ALLOCATED and four resources, where memory carries a max of 4096.
     */
    override fun hostInfo(hostName: String, clusterId: String): HostData =
        HostData(
            name = hostName,
            clusterId = clusterId,
            jobSlots = 1,
            status = HostStatus("busy", "busy", "busy", "ALLOCATED"),
            ncpus = 1,
            resources = listOf(
                HostResource("Features", "dcv"),
                HostResource("tmp", "999"),
                HostResource("mem", "2048", mapOf("max" to "4096")),
                HostResource("r1m", "1.0")
            ),
            usage = HostUsage(1)
        )

    override fun clusterFromTemplate(clusterTemplate: ClusterTemplate, input: Map<String, String>): ClusterData {
        // A fresh random UUID per call means two calls with the same template yield two distinct
        // clusters; the template and input map are not read.
        val clusterId = UUID.randomUUID().toString()
        return ClusterData(
            id = clusterId,
            label = "Cluster $clusterId",
            state = CREATING,
            backendName = "mock",
            scheduler = "SLURM",
            queues = emptyList(),
            acl = AclData(
                priority = ALLOW,
                select = listOf("allow-to[applications:admin]", "admin-only")
            ),
            remoteUserMapper = LocalUserAsRemoteUserMapper()
        ).also {
            // The cluster is stored before it is returned, so the CREATING record exists for
            // createCluster and the timers to update by id.
            storage.addCluster(it)
        }
    }

    override fun clusterList(profileName: String, region: String, roleArn: String): Map<String, ClusterState> = TODO()

    override fun importedCluster(cluster: ClusterData, input: Map<String, String>): ClusterData {
        TODO()
    }

    /**
     * Marks the stored cluster CREATING at once and returns a copy in that state; the caller's
     * object is left unchanged.
     */
    fun createCluster(cluster: ClusterData): ClusterData {
        storage.updateCluster(cluster.id, CREATING)
        val clusterUpdated = cluster.copy(state = CREATING)
        // The false flag makes this a non-daemon timer, whose thread keeps the JVM running until
        // the task fires; each call creates its own timer named after the cluster id.
        val timer = Timer("Creating Cluster ${cluster.id}", false)
        timer.schedule(object : TimerTask() {
            override fun run() {
                // Runs on the timer thread after 60000 ms (60 s) and writes READY by id, whatever
                // state the cluster has reached by then.
                storage.updateCluster(cluster.id, READY)
                // Cancelling after the single run ends the timer thread instead of leaving it
                // idle.
                timer.cancel()
            }
        }, 60000)
        return clusterUpdated
    }

    fun updateCluster(cluster: ClusterData): ClusterData {
        TODO()
    }

    /**
     * Follows the createCluster pattern: DELETING is written now, and DELETED is written by the
     * timer 60 seconds later.
     */
    fun deleteCluster(cluster: ClusterData): ClusterData {
        storage.updateCluster(cluster.id, DELETING)
        val clusterUpdated = cluster.copy(state = DELETING)
        val timer = Timer("Deleting Cluster ${cluster.id}", false)
        timer.schedule(object : TimerTask() {
            override fun run() {
                storage.updateCluster(cluster.id, DELETED)
                timer.cancel()
            }
        }, 60000)
        return clusterUpdated
    }

    fun stopCluster(cluster: ClusterData): ClusterData {
        TODO()
    }

    fun startCluster(cluster: ClusterData): ClusterData {
        TODO()
    }

    /**
     * Needs no preparation, so it does nothing.
     */
    override fun prepareApplication(application: ApplicationData) {}

    override fun refreshClusters(clusters: List<ClusterData>) {
        TODO("Not yet implemented")
    }

    override suspend fun refreshJobs(clusterId: String) {
        TODO("Not yet implemented")
    }

    override fun prepareRemoteForSubmit(application: ApplicationData): Unit = TODO("Not yet implemented")

    override fun copyDataFromLocal(application: ApplicationData): Unit = TODO("Not yet implemented")

    /**
     * Each call stores one job with a random baseJobId, a submission time in epoch milliseconds
     * and a Running/RUN status; job actions later find it through storage.listJobs.
     */
    override fun submit(application: ApplicationData) {
        storage.addOrUpdateJob(
            JobInfo(
                application,
                SubmittedJobData(
                    baseJobId = UUID.randomUUID().toString(),
                    project = "mock",
                    reason = "mock",
                    remoteUser = "mock",
                    account = "mock",
                    submissionTime = System.currentTimeMillis(),
                    executionTime = 1634720791,
                    status = JobStatus("mockGridStatus", "Running", "RUN"),
                    totalCpuUsage = "mock",
                    memoryUsage = "mock",
                    swapUsage = "mock",
                    executionHost = "mock",
                    queue = "mock",
                    executionDirectory = "mock",
                )
            )
        )
    }

    override fun getSubmitCommand(application: ApplicationData): String {
        TODO()
    }

    /**
     * Both hosts are identical apart from their names, and both are busy and ALLOCATED, whatever
     * the cluster id.
     */
    override fun listHosts(clusterId: String): List<HostData> {
        val status = "busy"
        val host1 = HostData(
            name = "host1",
            clusterId = clusterId,
            jobSlots = 1,
            status = HostStatus(status, status, status, "ALLOCATED"),
            ncpus = 1,
            resources = listOf(
                HostResource("Features", "(null)"),
                HostResource("tmp", "123456789 MB"),
                HostResource("mem", "123456789", mapOf("max" to "123456789")),
                HostResource("r1m", "123456789")
            ),
            usage = HostUsage(1)
        )

        val host2 = HostData(
            name = "host2",
            clusterId = clusterId,
            jobSlots = 1,
            status = HostStatus(status, status, status, "ALLOCATED"),
            ncpus = 1,
            resources = listOf(
                HostResource("Features", "(null)"),
                HostResource("tmp", "123456789 MB"),
                HostResource("mem", "123456789", mapOf("max" to "123456789")),
                HostResource("r1m", "123456789")
            ),
            usage = HostUsage(1)
        )
        return listOf(host1, host2)
    }

    /**
     * Maps the job's efStatus to allowed actions: Running offers kill, output and history;
     * Suspended adds RELEASE; Pending offers HOLD but not OUTPUT; any other status, or no job,
     * yields an empty list.
     */
    override fun listJobActions(clusterId: String, jobId: String): List<JobAction> {
        val jobStatus = jobInfo(clusterId, jobId)?.status?.efStatus
        return if (jobStatus != null) {
            when (jobStatus) {
                "Running" -> listOf(JobAction.KILL, JobAction.OUTPUT, JobAction.HISTORY)
                "Suspended" -> listOf(JobAction.KILL, JobAction.RELEASE, JobAction.OUTPUT, JobAction.HISTORY)
                "Pending" -> listOf(JobAction.KILL, JobAction.HOLD, JobAction.HISTORY)
                else -> emptyList()
            }
        } else emptyList()
    }

    /**
     * Returns null for every id, so listJobActions in this class gets an empty list.
     */
    override fun jobInfo(clusterId: String, jobId: String): SubmittedJobData? = null

    /**
     * Works in two passes: the first builds text for HISTORY or OUTPUT from the first id only, and
     * first() throws on an empty list; the second applies status changes to every id. For example,
     * KILL with ids a and b sets both to CANCELLED and returns an empty string.
     */
    override fun jobAction(clusterId: String, jobIds: List<String>, action: JobAction): String {
        val result = when (action) {
            JobAction.HISTORY -> jobHistory(jobIds.first())
            JobAction.OUTPUT -> jobOutput(jobIds.first())
            else -> ""
        }
        when (action) {
            JobAction.RELEASE -> jobRelease(jobIds)
            JobAction.KILL -> jobKill(jobIds)
            JobAction.HOLD -> jobHold(jobIds)
            else -> {}
        }
        return result
    }

    /**
     * Produces a header-only table with the job id on the third line; trimIndent strips the shared
     * indentation.
     */
    private fun jobHistory(jobId: String): String {
        return """
            JobID    JobName  Partition    Account  AllocCPUS      State ExitCode 
            ------------ ---------- ---------- ---------- ---------- ---------- -------- 
            $jobId
        """.trimIndent()
    }

    /**
     * The PSUSP status reads as Suspended, for which listJobActions offers RELEASE.
     */
    private fun jobHold(jobIds: List<String>) = updateJobStatus(jobIds, JobStatus("SUSPENDED", "Suspended", "PSUSP"))

    // Private method used to mock the job status
    private fun updateJobStatus(jobIds: List<String>, status: JobStatus) {
        // Reads every stored job and keeps those whose jobId is in the list; ids that match
        // nothing are ignored, and a repeated id still updates its job once, because the filter
        // walks the jobs, not the ids.
        storage.listJobs()
            .filter { it.jobId in jobIds }
            .forEach {
                // Each matching job is replaced by a copy that differs only in status.
                storage.updateJob(
                    it.copy(status = status)
                )
            }
    }

    override fun checkSubmission(application: ApplicationData) {
        TODO("Not yet implemented")
    }

    /**
     * Returns the given cluster unchanged, with no lookup.
     */
    override fun clusterData(cluster: ClusterData): ClusterData = cluster

    /**
     * Ignores path and sortBy and always lists one 1024-sized file stamped with the current time.
     */
    override fun browseRspooler(application: ApplicationData, path: String, sortBy: String): List<SpoolerFileInfo> =
        listOf(
            SpoolerFileInfo(
                type = FileType.FILE,
                modified = LocalDateTime.now().atZone(ZoneId.of("UTC")),
                size = "1024",
                name = "fileName"
            )
        )

    override fun copyToLocalSpooler(application: ApplicationData, fileNames: String, path: String, localSpooler: String) {
        TODO()
    }

    override fun deleteRemoteData(application: ApplicationData) {
        TODO()
    }

    /**
     * Each cluster gets the same two queues, normal marked up and special marked down, with only
     * the cluster id changing.
     */
    override fun listQueues(clusterId: String): List<QueueData> =
        listOf(
            QueueData("normal", clusterId, "up", 6, 2, 2, 2),
            QueueData("special", clusterId, "down", 12, 3, 1, 5)
        )

    /**
     * The Exit status falls into the else branch of listJobActions, so a killed job is offered no
     * further actions.
     */
    private fun jobKill(jobIds: List<String>) = updateJobStatus(jobIds, JobStatus("CANCELLED", "Exit", "EXIT"))

    /**
     * Output text is built from the id alone; no stored data is read.
     */
    private fun jobOutput(jobId: String) = "Mock output for job $jobId"

    /**
     * Sets the status back to Running/RUN, which restores the kill, output and history actions.
     */
    private fun jobRelease(jobIds: List<String>) = updateJobStatus(jobIds, JobStatus("RUNNING", "Running", "RUN"))

}
