package com.raldanor.plugin.hpc.common.api

import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.ApplicationState
import com.raldanor.plugin.hpc.common.model.ClusterData
import com.raldanor.plugin.hpc.common.model.ClusterRuleData
import com.raldanor.plugin.hpc.common.model.ClusterState
import com.raldanor.plugin.hpc.common.model.Entity
import com.raldanor.plugin.hpc.common.model.JobFilter
import com.raldanor.plugin.hpc.common.model.JobInfo
import com.raldanor.plugin.hpc.common.model.SsmCommandData
import com.raldanor.plugin.hpc.common.model.TemplateData

/**
 * Persistence for clusters, rules, applications, templates, SSM command logs and jobs.
 */
interface Storage {

    fun addCluster(cluster: ClusterData)

    fun listClusters(): List<ClusterData>

    /**
     * Returns a non-null ClusterData, so an unknown id cannot be reported as a null result here.
     */
    fun findCluster(clusterId: String): ClusterData

    /**
     * options defaults to null, so callers may change the state without passing options.
     */
    fun updateCluster(clusterId: String, state: ClusterState, options: String? = null)

    fun updateClusterQueues(clusterId: String, queues: List<String>)

    fun updateClusterAcl(clusterId: String, acl: AclData)

    fun deleteCluster(clusterId: String)

    fun renameCluster(clusterId: String, clusterLabel: String)

    fun getClusterTransitionTimeTo(clusterId: String, state: ClusterState): Long

    fun listRules(): List<ClusterRuleData>

    fun addRule(rule: ClusterRuleData)

    fun removeAllRules()

    fun findRule(ruleId: String): ClusterRuleData

    fun addApplication(application: ApplicationData)

    fun listApplications(): List<ApplicationData>

    /**
     * Non-null return type, unlike loadSsmCommandLog, so a missing application cannot come back as
     * null.
     */
    fun findApplication(applicationId: String): ApplicationData

    /**
     * Updates the job id and the state of the application.
     * @param application The application.
     * @param jobId The job to set.
     * @param state The new state of the application.
     * @param from The list of states that must be matched for the update to happen, or null.
     * @return A boolean indicating if the operation was successfully completed.
     */
    fun updateJobIdAndState(
            application: ApplicationData,
            jobId: String,
            state: ApplicationState,
            from: List<ApplicationState>? = null
    ): Boolean

    /**
     * Update the state of the application only.
     * @param application The application to check and update.
     * @param state The desired state of the application.
     * @param from The list of states that must be matched for the update to happen, or null.
     * @return A flag indicating if the update was successful.
     */
    fun updateApplicationState(
            application: ApplicationData,
            state: ApplicationState,
            from: List<ApplicationState>? = null
    ): Boolean

    /**
     * Update the state of the application only.
     * @param applicationId The application to update.
     * @param state The desired state of the application.
     * @param from The list of states that must be matched for the update to happen, or null.
     * @return A flag indicating if the update was successful.
     */
    fun updateApplicationState(
            applicationId: String,
            state: ApplicationState,
            from: List<ApplicationState>? = null
    ): Boolean

    fun updateApplicationBackendOperation(application: ApplicationData, backendOperation: String)

    fun deleteApplication(applicationId: String)

    fun getApplicationTransitionTimeTo(applicationId: String, state: ApplicationState): Long

    fun spoolerApplications(spoolerUri: String): List<ApplicationData>

    fun addTemplate(template: TemplateData)

    fun listTemplates(): List<TemplateData>

    fun findTemplate(templateId: String): TemplateData

    fun deleteTemplate(templateId: String)

    fun renameTemplate(templateId: String, templateName: String)

    fun addSsmCommandLog(ssmCommandData: SsmCommandData)

    fun listRunningSsmCommands(clusterId: String): List<SsmCommandData>

    /**
     * The entity, entityId and operation triple picks out one log, the same key that
     * loadSsmCommandLog and deleteSsmCommandLog take.
     */
    fun updateSsmCommandOutcome(
        entity: Entity, entityId: String, operation: String, outcome: SsmCommandData.SsmOutcome, message: String)

    /**
     * Nullable result: no log stored for this entity, id and operation gives null.
     */
    fun loadSsmCommandLog(entity: Entity, entityId: String, operation: String): SsmCommandData?

    fun deleteSsmCommandLog(entity: Entity, entityId: String, operation: String)

    /**
     * Calling listJobs() with no arguments passes a freshly built default JobFilter.
     */
    fun listJobs(filter: JobFilter = JobFilter()): List<JobInfo>

    fun addOrUpdateJob(job: JobInfo)

    fun updateJob(job: JobInfo)

    fun findJob(clusterId: String, jobId: String): JobInfo

    /**
     * Builder overload: init configures a filter through JobFilter.filter, then the call goes to
     * listJobs(filter), so both forms return the same jobs for the same criteria.
     */
    fun listJobs(init: JobFilter.() -> Unit): List<JobInfo> =
            listJobs(JobFilter.filter(init))
}
