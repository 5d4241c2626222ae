/*
 * Declares what each kind of cluster implements: cluster life cycle, application preparation and
 * submission, jobs, hosts, queues and the remote spooler. HpcBackendFactory hands out one backend
 * by name, and a ClusterTemplate carries such a name in its backend field. Calls take either a
 * cluster id or the whole ApplicationData.
 */
package com.raldanor.plugin.hpc.common.api

import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.ClusterData
import com.raldanor.plugin.hpc.common.model.ClusterState
import com.raldanor.plugin.hpc.common.model.ClusterTemplate
import com.raldanor.plugin.hpc.common.model.HostData
import com.raldanor.plugin.hpc.common.model.JobAction
import com.raldanor.plugin.hpc.common.model.QueueData
import com.raldanor.plugin.hpc.common.model.SpoolerFileInfo
import com.raldanor.plugin.hpc.common.model.SubmittedJobData

/**
 * A kind of cluster (cloud service and scheduler): cluster life cycle, jobs, hosts, queues and the
 * remote side of applications.
 */
interface HpcBackend {
    fun hostInfo(hostName: String, clusterId: String): HostData
    fun clusterFromTemplate(clusterTemplate: ClusterTemplate, input: Map<String, String>): ClusterData
    /**
     * Takes the same account parameters as ClusterManager.listClustersToImport, without the
     * cluster type and scheduler.
     */
    fun clusterList(profileName: String, region: String, roleArn: String): Map<String, ClusterState>
    fun importedCluster(cluster: ClusterData, input: Map<String, String>): ClusterData
    fun prepareApplication(application: ApplicationData)
    fun refreshClusters(clusters: List<ClusterData>)
    /**
     * This is the only suspend member, so callers must run it inside a coroutine.
     */
    suspend fun refreshJobs(clusterId: String)
    fun prepareRemoteForSubmit(application: ApplicationData)
    fun copyDataFromLocal(application: ApplicationData)
    fun submit(application: ApplicationData)
    fun getSubmitCommand(application: ApplicationData): String
    fun checkSubmission(application: ApplicationData)
    fun listHosts(clusterId: String): List<HostData>
    fun listJobActions(clusterId: String, jobId: String): List<JobAction>
    /**
     * May return null instead of job data. The argument order is cluster id, then job id, the
     * reverse of ClusterManager.jobInfo.
     */
    fun jobInfo(clusterId: String, jobId: String): SubmittedJobData?
    fun jobAction(clusterId: String, jobIds: List<String>, action: JobAction): String
    /**
     * May return null instead of cluster data.
     */
    fun clusterData(cluster: ClusterData): ClusterData?
    fun browseRspooler(application: ApplicationData, path: String, sortBy: String): List<SpoolerFileInfo>
    /**
     * fileNames is a single string, not a list.
     */
    fun copyToLocalSpooler(application: ApplicationData, fileNames: String, path: String, localSpooler: String)
    fun deleteRemoteData(application: ApplicationData)
    fun listQueues(clusterId: String): List<QueueData>
}
