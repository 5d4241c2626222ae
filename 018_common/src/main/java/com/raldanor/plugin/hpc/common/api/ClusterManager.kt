/*
 * Declares the cluster-level operations the plug-in's actions call: refreshes, cluster creation,
 * import, update, sharing and the start, stop, delete and restore schedules, along with templates,
 * jobs, applications, hosts, queues and remote spooler files. DefaultPluginContainer provides
 * DefaultClusterManager, built with a DefaultRuleManager, as the implementation. Clusters, rules,
 * jobs and applications are addressed by string ids. The only nullable results are applicationInfo
 * and jobInfo.
 */
package com.raldanor.plugin.hpc.common.api

import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.ClusterAction
import com.raldanor.plugin.hpc.common.model.ClusterData
import com.raldanor.plugin.hpc.common.model.ClusterInfo
import com.raldanor.plugin.hpc.common.model.ClusterState
import com.raldanor.plugin.hpc.common.model.HostData
import com.raldanor.plugin.hpc.common.model.JobAction
import com.raldanor.plugin.hpc.common.model.JobInfo
import com.raldanor.plugin.hpc.common.model.QueueData
import com.raldanor.plugin.hpc.common.model.SpoolerFileInfo
import com.raldanor.plugin.hpc.common.model.TemplateData
import com.raldanor.plugin.hpc.common.model.TemplateInfo

/**
 * Operations on clusters, their rules, templates, jobs and remote spoolers.
 */
interface ClusterManager {
    fun refreshClusters()
    fun refreshJobs()
    fun browseRspooler(applicationId: String, path: String, sortBy: String): List<SpoolerFileInfo>
    /**
     * paths is a single string, not a list.
     */
    fun copyToLocalSpooler(jobId: String, paths: String, dstPath: String, xSpoolerDir: String)
    fun deleteRemoteData(spoolerUri: String)
    fun findCluster(ruleId: String): ClusterData
    fun clusterInfo(clusterId: String): ClusterInfo
    /**
     * Returns cluster states keyed by string.
     */
    fun listClustersToImport(clusterType: String, scheduler: String, profileName: String, region: String,
                             roleArn: String): Map<String, ClusterState>
    fun submit(application: ApplicationData)
    fun prepareRemoteForSubmit(application: ApplicationData)
    fun spoolerJobs(spoolerUri: String): List<JobInfo>
    fun hostInfo(hostName: String, clusterId: String): HostData
    fun listTemplates(): List<TemplateInfo>
    fun addClusterTemplate(template: TemplateData)
    fun updateAndGetClusterData(clusterId: String): ClusterData
    /**
     * Unlike the other schedule methods, creation returns the resulting ClusterData.
     */
    fun scheduleClusterForCreation(templateId: String, input: Map<String, String>): ClusterData
    fun scheduleClusterForUpdate(templateId: String, clusterId: String)
    /**
     * userMode and input are plain strings, passed in as the caller gives them.
     */
    fun importCluster(id: String, label: String, type: String, scheduler: String, userMode: String,
                      input: Map<String, String>): ClusterData
    /**
     * The access list is a list of strings.
     */
    fun shareCluster(clusterId: String, acl: List<String>)
    fun scheduleClusterForDeletion(clusterId: String)
    fun scheduleClusterForStop(clusterId: String)
    fun scheduleClusterForStart(clusterId: String)
    fun scheduleClusterForRestore(clusterId: String)
    /**
     * Returns null when there is no job info to give. jobInfo below behaves the same way.
     */
    fun applicationInfo(applicationId: String): JobInfo?
    fun jobInfo(jobId: String, clusterId: String): JobInfo?
    fun checkSubmission(application: ApplicationData)
    /**
     * Acts on several jobs of one cluster at once and answers with one string.
     */
    fun jobAction(clusterId: String, jobIds: List<String>, action: JobAction): String
    fun applicationAction(applicationIds: List<String>, action: JobAction): String
    fun describeCluster(clusterId: String): ClusterData
    /**
     * Each rule id maps to a pair of a string and that rule's AclData.
     */
    fun listClusterRules(): Map<String, Pair<String, AclData>>
    fun listClusters(): List<ClusterData>
    fun listHosts(clusterId: String): List<HostData>
    fun listRuleHosts(ruleId: String): List<HostData>
    fun listJobs(clusterId: String): List<JobInfo>
    fun listClusterQueues(clusterId: String): List<QueueData>
    fun listRuleQueues(ruleId: String): List<QueueData>
    fun listJobActions(clusterId: String, jobId: String): List<JobAction>
    fun listApplicationActions(applicationId: String): List<JobAction>
    fun listClusterActions(clusterId: String): List<ClusterAction>
}
