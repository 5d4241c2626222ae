/*
 * Keeps the HPC plugin's rules, clusters, applications, templates, SSM command logs and jobs in a
 * database through one DBManager over HpcStorageMapper. init must store the logger and connection
 * settings before any member that reads those lateinit fields. Reads go through list, find or
 * select; writes go through execute, with either a named action object or a lambda run against the
 * mapper as receiver. Cluster state changes, and application state changes that touch a row, also
 * insert a timestamped event row. Duplicate-key failures are ignored for events and turned into
 * updates for jobs.
 */
package com.raldanor.plugin.hpc.storage.mybatis

import com.raldanor.plugin.hpc.common.CurrentTime
import com.raldanor.plugin.hpc.common.api.Storage
import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.ApplicationState
import com.raldanor.plugin.hpc.common.model.ClusterData
import com.raldanor.plugin.hpc.common.model.ClusterRuleData
import com.raldanor.plugin.hpc.common.model.ClusterState
import com.raldanor.plugin.hpc.common.model.Entity
import com.raldanor.plugin.hpc.common.model.EntityNotFoundException
import com.raldanor.plugin.hpc.common.model.JobFilter
import com.raldanor.plugin.hpc.common.model.JobInfo
import com.raldanor.plugin.hpc.common.model.SsmCommandData
import com.raldanor.plugin.hpc.common.model.SsmCommandData.SsmOutcome
import com.raldanor.plugin.hpc.common.model.TemplateData
import com.raldanor.storage.mybatis.DBManager
import java.sql.SQLIntegrityConstraintViolationException
import org.apache.avalon.framework.logger.Logger
import org.apache.ibatis.exceptions.PersistenceException

object MyBatisStorage : Storage {
    /**
     * Only init sets these fields; reading a lateinit field before that throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var log: Logger
    internal lateinit var dbUrl: String
    internal lateinit var username: String
    internal lateinit var password: String
    internal var driver: String? = null

    /**
     * Overwrites every setting on each call, but the DBManager is built only once by lazy, so
     * calling init again after first database use does not rebuild it.
     */
    fun init(log: Logger, dbUrl: String, username: String, password: String, driver: String?) {
        this.log = log
        this.dbUrl = dbUrl
        this.username = username
        this.password = password
        this.driver = driver
    }


    /**
     * Built on first access under Kotlin's default synchronized lazy, so every caller in the
     * process shares one instance.
     */
    private val dbManager: DBManager<HpcStorageMapper> by lazy {
        DbManager()
    }

    override fun removeAllRules() =
            dbManager.execute(RemoveAllRules)

    override fun listRules(): List<ClusterRuleData> =
            dbManager.list(ClusterRuleData::class.java, ListRules)

    override fun addRule(rule: ClusterRuleData) =
            dbManager.execute(AddRule(rule))

    /**
     * find hands back an untyped result; a null cast result means no row, which becomes
     * EntityNotFoundException.
     */
    override fun findRule(ruleId: String): ClusterRuleData =
            (dbManager.find(ClusterRuleData::class.java, FindRule(ruleId)) as ClusterRuleData?)
                    ?: throw EntityNotFoundException("Rule", ruleId)

    override fun findCluster(clusterId: String): ClusterData =
            (dbManager.find(ClusterData::class.java, FindCluster(clusterId))
                    ?: throw EntityNotFoundException("Cluster", clusterId))

    override fun listClusters(): List<ClusterData> =
            dbManager.list(ClusterData::class.java, ListClusters)

    override fun deleteCluster(clusterId: String) =
            dbManager().execute(DeleteCluster(clusterId))

    /**
     * The state update and the event insert run in one execute block on the same mapper. A
     * duplicate event key is ignored by insertEvent, so writing the same state again still keeps
     * the update.
     */
    override fun updateCluster(clusterId: String, state: ClusterState, options: String?) =
            dbManager().execute {
                // Qualified with this so the call goes to the mapper's updateCluster, not this
                // storage method with the same parameters.
                this.updateCluster(clusterId, state, options)
                insertEvent(this, "CLUSTER", state.name, clusterId)
            }

    override fun updateClusterQueues(clusterId: String, queues: List<String>) =
            dbManager.execute(UpdateClusterQueuesAction(clusterId, queues))

    override fun updateClusterAcl(clusterId: String, acl: AclData) =
            dbManager.execute(UpdateClusterAclAction(clusterId, acl))

    override fun addCluster(cluster: ClusterData) {
        dbManager.execute {
            insertCluster(cluster)
        }
    }

    override fun renameCluster(clusterId: String, clusterLabel: String) =
            dbManager.execute(RenameClusterAction(clusterId, clusterLabel))

    /**
     * Stamps the event with CurrentTime in milliseconds. Only a duplicate on HPC_EVENT_PK, or any
     * "Duplicate entry" integrity error, is swallowed; any other PersistenceException propagates
     * to the caller's execute.
     */
    internal fun insertEvent(mapper: HpcStorageMapper, entity: String, event: String, id: String) {
        try {
            mapper.insertEvent(entity, event, id, currentTime().millis())
        } catch (ex: PersistenceException) {
            if (!ex.duplicateEntry("HPC_EVENT_PK")) {
                throw ex
            }
        }
    }

    /**
     * A null from select means no recorded transition to that state, which is reported as not
     * found.
     */
    override fun getClusterTransitionTimeTo(clusterId: String, state: ClusterState): Long =
            (dbManager.select(GetClusterTransitionTimeTo(state, clusterId)) as Long?)
                    ?: throw EntityNotFoundException("Cluster transition time to $state", clusterId)

    override fun getApplicationTransitionTimeTo(applicationId: String, state: ApplicationState): Long =
            (dbManager.select(GetApplicationTransitionTimeTo(state, applicationId)) as Long?)
                    ?: throw EntityNotFoundException("Application transition time to $state", applicationId)

    override fun addApplication(application: ApplicationData) {
        dbManager.execute {
            insertApplication(application)
        }
    }

    override fun listApplications(): List<ApplicationData> =
            dbManager.list(ApplicationData::class.java, ListApplications)

    override fun findApplication(applicationId: String): ApplicationData =
            (dbManager.find(ApplicationData::class.java, FindApplication(applicationId))
                    ?: throw EntityNotFoundException("Application", applicationId))

    override fun spoolerApplications(spoolerUri: String): List<ApplicationData> =
            dbManager.list(ApplicationData::class.java) { loadApplicationsBySpoolerUri(spoolerUri) }

    /**
     * The affected row count decides the result: 1 gives true, 0 gives false. Unlike
     * updateApplicationState, this path inserts no event.
     */
    override fun updateJobIdAndState(application: ApplicationData, jobId: String, state: ApplicationState,
                                     from: List<ApplicationState>?): Boolean =
            (dbManager.execute { updateApplicationJobIdAndState(application.id, jobId, state, from) } as Number).toInt() > 0


    override fun updateApplicationState(applicationId: String, state: ApplicationState,
                                        from: List<ApplicationState>?): Boolean =
            dbManager().execute {
                // The event is written only when the mapper reports at least one changed row, so a
                // transition that matches nothing leaves no event.
                val updated = this.updateApplicationState(applicationId, state, from) > 0
                if (updated) {
                    insertEvent(this, "APPLICATION", state.name, applicationId)
                }
                // This last expression is what execute returns, which the cast below turns into
                // the method's result.
                updated
            } as Boolean


    /**
     * Delegates by id, so it follows the same event rules as the id-based overload.
     */
    override fun updateApplicationState(application: ApplicationData, state: ApplicationState,
                                        from: List<ApplicationState>?): Boolean =
            updateApplicationState(application.id, state, from)

    override fun updateApplicationBackendOperation(application: ApplicationData, backendOperation: String) =
            dbManager().execute(UpdateApplicationBackendOperationAction(application, backendOperation))

    override fun deleteApplication(applicationId: String) =
            dbManager().execute(DeleteApplication(applicationId))

    override fun addTemplate(template: TemplateData) =
            dbManager.execute(AddTemplate(template))

    override fun listTemplates(): List<TemplateData> =
            dbManager.list(TemplateData::class.java, ListTemplates)

    override fun findTemplate(templateId: String): TemplateData =
            (dbManager.find(TemplateData::class.java, FindTemplate(templateId))
                    ?: throw EntityNotFoundException("ParallelClusterTemplate", templateId))

    override fun deleteTemplate(templateId: String) =
            dbManager.execute(DeleteTemplate(templateId))

    override fun renameTemplate(templateId: String, templateName: String) =
            dbManager.execute(RenameTemplateAction(templateId, templateName))

    override fun addSsmCommandLog(ssmCommandData: SsmCommandData) =
            dbManager.execute(AddSsmCommandLog(ssmCommandData))

    override fun updateSsmCommandOutcome(entity: Entity, entityId: String, operation: String,
                                         outcome: SsmOutcome, message: String) =
            dbManager.execute(UpdateSsmCommandOutcomeAction(entity, entityId, operation, outcome, message))

    /**
     * Returns null when no log exists instead of throwing, unlike the find methods.
     */
    override fun loadSsmCommandLog(entity: Entity, entityId: String, operation: String): SsmCommandData? =
            dbManager.find(SsmCommandData::class.java, LoadSsmCommandLog(entity, entityId, operation))

    override fun listRunningSsmCommands(clusterId: String): List<SsmCommandData> =
            dbManager.list(SsmCommandData::class.java, ListRunningSsmCommands(clusterId))

    override fun deleteSsmCommandLog(entity: Entity, entityId: String, operation: String) =
            dbManager.execute(DeleteSsmCommandLog(entity, entityId, operation))

    override fun listJobs(filter: JobFilter): List<JobInfo> =
            dbManager.list(JobInfo::class.java, ListJobs(filter))

    /**
     * Tries the insert first. Only a duplicate on HPC_JOB_PK, or another "Duplicate entry" error,
     * falls through to an update; any other failure propagates.
     */
    override fun addOrUpdateJob(job: JobInfo) {
        dbManager.execute {
            log.debug("addOrUpdateJob jobId = ${job.jobId}")
            try {
                insertJob(job)
            } catch (ex: PersistenceException) {
                if (!ex.duplicateEntry("HPC_JOB_PK")) {
                    throw ex
                }
                // Uses the mapper's updateJob on the current receiver rather than this object's
                // updateJob, which would start a separate execute call.
                this.updateJob(job)
            }
        }
    }

    /**
     * True only when the cause is SQLIntegrityConstraintViolationException and the message names
     * the constraint or contains "Duplicate entry". For example, a plain SQLException cause gives
     * false even if its message names the constraint, and a null message also gives false.
     */
    private fun PersistenceException.duplicateEntry(constraintName: String): Boolean =
            if (cause is SQLIntegrityConstraintViolationException) {
                // Copies the inherited message into a local so the null check in run applies to
                // one stable value.
                val message = message
                message?.run {
                    message.contains(constraintName) || message.contains("Duplicate entry")
                } ?: false
            } else {
                false
            }

    override fun updateJob(job: JobInfo) =
            dbManager.execute(UpdateJobAction(job))

    /**
     * The not-found id combines both keys, e.g. "cluster=c1, job=42", because a job is looked up
     * by cluster and job id together.
     */
    override fun findJob(clusterId: String, jobId: String): JobInfo = dbManager.find(JobInfo::class.java,
            FindJob(jobId, clusterId)) ?: throw EntityNotFoundException("Job",
            "cluster=$clusterId, job=$jobId")

    /**
     * Routes event timestamps through one place for insertEvent.
     */
    private fun currentTime() = CurrentTime

    /**
     * Returns the same lazy instance as the property, so methods using dbManager() and dbManager
     * share one manager.
     */
    private fun dbManager(): DBManager<HpcStorageMapper> = dbManager
}
