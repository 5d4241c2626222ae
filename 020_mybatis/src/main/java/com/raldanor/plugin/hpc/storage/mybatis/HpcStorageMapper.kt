/*
 * MyBatis mapper interface that lists the statements the HPC storage runs: table creation, plus
 * insert, load, update and delete for rules, clusters, applications, jobs, events, templates and
 * SSM command logs. Loads return rows as maps from column name to string, as a list for many rows
 * or as a nullable map for one row, which is null when nothing matches. Each @Param name is the
 * key the mapped SQL uses, so renaming one means changing the statement as well.
 */
package com.raldanor.plugin.hpc.storage.mybatis

import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.ApplicationState
import com.raldanor.plugin.hpc.common.model.ClusterData
import com.raldanor.plugin.hpc.common.model.ClusterRuleData
import com.raldanor.plugin.hpc.common.model.ClusterState
import com.raldanor.plugin.hpc.common.model.JobFilter
import com.raldanor.plugin.hpc.common.model.JobInfo
import com.raldanor.plugin.hpc.common.model.SsmCommandData
import com.raldanor.plugin.hpc.common.model.TemplateData

import org.apache.ibatis.annotations.Param

interface HpcStorageMapper {

    /**
     * Each create method takes the dialect string from HpcStorageManager.lang, which is one of
     * derby, mysql or default.
     */
    fun createRulesTable(@Param("lang") lang: String)

    fun createClustersTable(@Param("lang") lang: String)

    fun createApplicationsTable(@Param("lang") lang: String)

    fun createJobsTable(@Param("lang") lang: String)

    fun createTemplateTable(@Param("lang") lang: String)

    fun createEventsTable(@Param("lang") lang: String)

    fun createSsmCommandTable(@Param("lang") lang: String)
    /**
     * Takes no id, unlike every other delete in this interface.
     */
    fun deleteRules()

    fun insertRule(rule: ClusterRuleData)

    fun loadRules(): List<Map<String, String>>

    fun loadRule(@Param("id") ruleId: String): Map<String, String>?

    fun insertCluster(cluster: ClusterData)

    fun loadClusters(): List<Map<String, String>>

    fun loadCluster(@Param("id") clusterId: String): Map<String, String>?

    fun updateCluster(@Param("id")      clusterId: String,
                      @Param("state")   state: ClusterState,
                      @Param("options") options: String?)

    fun updateClusterQueues(@Param("id") clusterId: String, @Param("queues") queues: List<String>)

    fun updateClusterAcl(@Param("id") clusterId: String, @Param("acl") acl: AclData?)

    fun renameCluster(@Param("id") clusterId: String, @Param("label") clusterLabel: String)

    fun deleteCluster(@Param("id") clusterId: String)

    fun insertApplication(application: ApplicationData)

    fun loadApplications(): List<Map<String, String>>

    fun loadApplication(@Param("id") applicationId: String): Map<String, String>?

    fun loadApplicationsBySpoolerUri(@Param("uri") spoolerUri: String): List<Map<String, String>>

    /**
     * Returns the number of rows updated, so 0 means the statement matched no row.
     */
    fun updateApplicationJobIdAndState(
            @Param("id") applicationId: String,
            @Param("jobId") jobId: String,
            @Param("state") state: ApplicationState,
            @Param("from") from: List<ApplicationState>?): Int

    /**
     * Has the same Int contract as updateApplicationJobIdAndState, the count of updated rows; from
     * may be null.
     */
    fun updateApplicationState(@Param("id") applicationId: String,
                               @Param("state") state: ApplicationState,
                               @Param("from") from: List<ApplicationState>?): Int

    fun updateApplicationBackendOperation(
            @Param("id") applicationId: String,
            @Param("backendOperation") backendOperation: String
    )

    fun deleteApplication(@Param("id") applicationId: String)

    fun insertJob(job: JobInfo)

    fun updateJob(job: JobInfo)

    /**
     * Rows are selected through the JobFilter object, which the statement refers to under the name
     * filter.
     */
    fun loadJobs(@Param("filter") filter: JobFilter): List<Map<String, String>>

    /**
     * A job is addressed by its jobId together with its clusterId, not by jobId alone.
     */
    fun loadJob(@Param("jobId") jobId: String,
                @Param("clusterId") clusterId: String): Map<String, String>?

    fun deleteJobsForApplication(@Param("applicationId") applicationId: String)

    /**
     * Records an event keyed by entity, event and id, with its time stored as a Long.
     */
    fun insertEvent(@Param("entity") entity: String,
                    @Param("event")  event:  String,
                    @Param("id")     id:     String,
                    @Param("time")   time:   Long)

    /**
     * Reads back the time stored by insertEvent for the same entity, event and id; it is null when
     * no such row exists.
     */
    fun eventTime(@Param("entity") entity: String,
                  @Param("event")  event:  String,
                  @Param("id")     id:     String): Long?

    fun deleteEvents(@Param("entity") entity: String, @Param("id") id: String)

    fun insertTemplate(template: TemplateData)

    fun loadTemplates(): List<Map<String, String>>

    fun loadTemplate(@Param("id") templateId: String): Map<String, String>?

    fun deleteTemplate(@Param("id") templateId: String)

    fun renameTemplate(@Param("id") templateId: String, @Param("name") templateName: String?)

    fun insertSsmCommandLog(ssmCommandData: SsmCommandData)

    /**
     * Updates the log row addressed by entity, id and operation; message may be null.
     */
    fun updateSsmCommandLog(@Param("entity")     entity: String,
                            @Param("id")         entityId: String,
                            @Param("operation")  operation: String,
                            @Param("outcome")    outcome: String,
                            @Param("message")    message: String?)

    /**
     * Uses the same three-part key as updateSsmCommandLog and returns null when no log matches.
     */
    fun loadSsmCommandLog(@Param("entity")      entity: String,
                          @Param("id")          entityId: String,
                          @Param("operation")   operation: String): Map<String, String>?

    fun deleteSsmCommandLog(@Param("entity")        entity: String,
                            @Param("id")            entityId: String,
                            @Param("operation")     operation: String? = null)

    /**
     * Returns the command logs of one cluster whose outcome equals the given SsmOutcome.
     */
    fun loadSsmCommandsByClusterAndOutcome(@Param("clusterId") clusterId: String,
                                    @Param("outcome") outcome: SsmCommandData.SsmOutcome): List<Map<String, String>>

}
