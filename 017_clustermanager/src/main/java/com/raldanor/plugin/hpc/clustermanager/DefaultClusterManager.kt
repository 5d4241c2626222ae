/*
 * Routes cluster, job and application requests to the HPC backend named by each cluster's stored
 * backendName, and reads or writes persisted state through container.storage(). Delete, stop,
 * start and restore only write a WAITING_* state or UNKNOWN to storage. refreshClusters later
 * hands all stored clusters, grouped by backend, to those backends. Templates must get through the
 * parser list before they are used or stored, and ParallelCluster3 templates are also checked with
 * the pcluster CLI under temporary credentials. Because backend() returns null for an unknown
 * cluster, most callers fall back to empty lists, "", null or placeholder data instead of
 * throwing.
 */
package com.raldanor.plugin.hpc.clustermanager

import com.raldanor.plugin.hpc.clustermanager.backend.aws.TemporaryCredentialsProvider
import com.raldanor.plugin.hpc.clustermanager.backend.pcluster.ParallelCluster
import com.raldanor.plugin.hpc.clustermanager.backend.pcluster.ParallelCluster3Cli
import com.raldanor.plugin.hpc.clustermanager.backend.pcluster.ParallelClusterTemplate
import com.raldanor.plugin.hpc.clustermanager.backend.pcluster.ParallelClusterTemplateParser
import com.raldanor.plugin.hpc.clustermanager.backend.pcluster.ParallelClusterTemplateParser.requireParameter
import com.raldanor.plugin.hpc.clustermanager.backend.ssm.CommandFailureException
import com.raldanor.plugin.hpc.clustermanager.rules.RuleManager
import com.raldanor.plugin.hpc.common.api.ClusterManager
import com.raldanor.plugin.hpc.common.api.HpcBackend
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.ApplicationState
import com.raldanor.plugin.hpc.common.model.ClusterAction
import com.raldanor.plugin.hpc.common.model.ClusterData
import com.raldanor.plugin.hpc.common.model.ClusterInfo
import com.raldanor.plugin.hpc.common.model.ClusterState
import com.raldanor.plugin.hpc.common.model.ClusterTemplate
import com.raldanor.plugin.hpc.common.model.EntityNotFoundException
import com.raldanor.plugin.hpc.common.model.HostData
import com.raldanor.plugin.hpc.common.model.JobAction
import com.raldanor.plugin.hpc.common.model.JobInfo
import com.raldanor.plugin.hpc.common.model.QueueData
import com.raldanor.plugin.hpc.common.model.SpoolerFileInfo
import com.raldanor.plugin.hpc.common.model.TemplateData
import com.raldanor.plugin.hpc.common.model.TemplateInfo
import com.raldanor.plugin.hpc.common.remoteuser.RemoteUserMapper
import com.google.gson.Gson
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * rules is used only to resolve rule ids in findCluster, listRuleHosts and listRuleQueues;
 * everything else goes through container.
 */
class DefaultClusterManager(
    val container: PluginContainer,
    private val rules: RuleManager,
) : ClusterManager {

    /**
     * These accessors ask container on every call, so nothing is cached in this class.
     */
    internal fun storage() = container.storage()
    private fun backendFactory() = container.backendFactory()
    internal fun log() = container.log()

    override fun refreshClusters() {
        // Grouping by backendName gives each backend a single call with all of its clusters.
        storage().listClusters()
            .groupBy { it.backendName }
            .forEach { (backendName, clusters) ->
                try {
                    backendFactory()
                        .backend(backendName)
                        .refreshClusters(clusters)
                } catch (e: Exception) {
                    // A failing backend is logged and skipped, so the remaining backends are still
                    // refreshed.
                    log().error("refreshClusters failed for backend $backendName", e)
                }
            }
    }

    override fun refreshJobs() {
        // runBlocking blocks the calling thread until refreshJobsTask returns, so the application
        // refresh below always runs after the job refresh has finished.
        runBlocking(
            Dispatchers.IO
        ) {
            refreshJobsTask(
                clusterManager = this@DefaultClusterManager
            )
        }
        container.applicationManager().refreshSubmittedApplications()
    }

    /**
     * Only the application's owner may browse; the result is an empty list in every failure case.
     */
    override fun browseRspooler(applicationId: String, path: String, sortBy: String): List<SpoolerFileInfo> {
        val permissionDeniedErrorMessage =
            "Permission denied to browse remote spooler for application $applicationId"

        return try {
            val application = storage().findApplication(applicationId)
            if (container.currentUser() == application.owner) {
                val backend = backend(application.clusterId)
                // backend is null when the application's cluster is no longer stored, which also
                // yields an empty list.
                val list = backend?.browseRspooler(application, path, sortBy)
                container.log().debug("Browsing remote spooler for application $applicationId")
                list ?: emptyList()
            } else {
                log().error(permissionDeniedErrorMessage)
                emptyList()
            }
        } catch (e: EntityNotFoundException) {
            // A missing application is logged with the same permission-denied text as a foreign
            // one, so the log does not tell the two apart.
            log().error(permissionDeniedErrorMessage)
            emptyList()
        } catch (e: CommandFailureException) {
            log().error(e.message)
            emptyList()
        }
    }

    /**
     * Unlike browseRspooler, an EntityNotFoundException from findApplication is not caught here
     * and reaches the caller; a non-owner gets only a log entry.
     */
    override fun copyToLocalSpooler(applicationId: String, fileNames: String, path: String, localSpooler: String) {
        val application = storage().findApplication(applicationId)
        if (container.currentUser() != application.owner) {
            log().error("Permission denied to copy remote spooler files for application $applicationId")
            return
        }
        val backend = backend(application.clusterId)
        backend?.copyToLocalSpooler(application, fileNames, path, localSpooler)
    }

    override fun deleteRemoteData(spoolerUri: String) {
        // Every application of the spooler is handled on its own: remote deletion and job kill
        // share one try block, so if remote deletion throws the kill is skipped.
        storage().spoolerApplications(spoolerUri).forEach { application ->
            try {
                val backend = backend(application.clusterId)
                backend?.deleteRemoteData(application)

                if (application.jobSubmitted()) {
                    log().info("Deleting job ${application.jobId()} associated with application ${application.id}")
                    val backend = backend(application.clusterId)
                    backend?.jobAction(application.clusterId, listOf(application.jobId()), JobAction.KILL)
                }
            } catch (e: Exception) {
                log().error("Failed to delete remote data for application ${application.id}.", e)
            }

            // The application record is deleted even when remote cleanup or the kill failed above.
            log().info("Deleting application ${application.id}")
            container.applicationManager().deleteApplication(application)
        }
    }

    override fun findCluster(ruleId: String): ClusterData {
        val rule = rules.findRule(ruleId)
        return rule.findCluster(container)
    }

    override fun clusterInfo(clusterId: String): ClusterInfo {
        val data = storage().findCluster(clusterId)
        return ClusterInfo(data.id, data.label)
    }

    override fun listClustersToImport(
        clusterType: String,
        scheduler: String,
        profileName: String,
        region: String,
        roleArn: String
    ): Map<String, ClusterState> {
        // The backend name is type and lowercased scheduler joined by an underscore, e.g. "aws"
        // and "Slurm" give "aws_slurm"; importCluster builds it the same way.
        return backendFactory().backend("${clusterType}_${scheduler.lowercase(Locale.getDefault())}")
            .clusterList(profileName, region, roleArn)
            .let { toImport ->
                val existing = container.storage().listClusters().map { it.id }
                // Clusters whose id is already stored are dropped, so only clusters not yet
                // imported are offered.
                toImport.filterNot { existing.contains(it.key) }
            }
    }

    override fun submit(application: ApplicationData) {
        val backend = backend(application.clusterId)
        backend?.submit(application)
    }

    override fun prepareRemoteForSubmit(application: ApplicationData) {
        val backend = backend(application.clusterId)
        backend?.prepareRemoteForSubmit(application)
    }

    override fun spoolerJobs(spoolerUri: String): List<JobInfo> {
        val storage = storage()
        val applications = storage.spoolerApplications(spoolerUri)
        val applicationIds = applications.map { it.id }
        // an empty id list would read as no filter (every job): a spooler without applications has no jobs
        val jobs = if (applicationIds.isEmpty()) emptyList() else storage.listJobs(spoolerJobsFilter(applicationIds))

        // Example: applications A, B and C with stored jobs only for A give A's jobs plus
        // JobInfo(B) and JobInfo(C); an application with several jobs appears once per job.
        val existingJobsWithStatus = jobs.map { it.applicationId }.distinct()
        val inexistentJobsWithoutStatus =
            applications.filterNot { existingJobsWithStatus.contains(it.id) }.map { JobInfo(it) }

        // add the applications that have no job yet
        return jobs + inexistentJobsWithoutStatus
    }

    override fun hostInfo(hostName: String, clusterId: String): HostData {
        val backend = backend(clusterId)
        // An unknown cluster still yields a host record, marked unavailable with cluster state
        // "DELETED".
        return backend?.hostInfo(hostName, clusterId) ?: HostData.createUnavailableHost(
            hostName = hostName,
            clusterId = clusterId,
            clusterState = "DELETED"
        )
    }

    private fun templateParsers(): List<TemplateParser<*>> {
        // The first parser whose accept returns true wins, so the order of this list decides which
        // parser handles a template.
        return listOf(
            ParallelClusterTemplateParser,
        )
    }

    private fun parseTemplate(template: TemplateData): ClusterTemplate {
        // Throws when no parser accepts the template; exceptions thrown by parse itself also
        // propagate.
        return templateParsers().firstOrNull { it.accept(template) }?.parse(template)
            ?: throw Exception("No parser found for Template[id=${template.id}, name=${template.name}]")
    }

    override fun listTemplates(): List<TemplateInfo> {
        return storage()
            .listTemplates()
            .map { template ->
                try {
                    // A template that fails to parse is logged and left out instead of failing the
                    // whole listing.
                    parseTemplate(template).templateInfo
                } catch (ex: Exception) {
                    container.log()
                        .error("[DefaultClusterManager.listTemplates] error parsing template ${template.id}: ${ex.message}")
                    null
                }
            }.filterNotNull()
    }

    override fun addClusterTemplate(template: TemplateData) {
        with(template.options) {
            // Only ParallelCluster3 templates are validated against the CLI with temporary
            // credentials for the given profile, region and role.
            if (requireParameter("type") == "ParallelCluster3") {
                val profileName = requireParameter("profileName")
                val pclusterRoleArn = requireParameter("pclusterRoleArn")
                val config = requireParameter("config")
                val region = requireParameter("region")

                val provider = TemporaryCredentialsProvider(container, profileName, region, pclusterRoleArn)
                parallelClusterCli(provider)
                    .validateClusterConfig(region, config)
            }
        }
        // The template reaches storage only after validation and parsing have returned without
        // throwing.
        parseTemplate(template)
        storage().addTemplate(template)
    }

    override fun updateAndGetClusterData(clusterId: String): ClusterData {
        val previousClusterData = describeCluster(clusterId)
        // A cluster in a waiting state is returned as stored, without asking the backend.
        if (previousClusterData.state.isWaitingState()) {
            // do not update the cluster if its state is waiting for something
            return previousClusterData
        }
        val backend = backend(clusterId)
        // Throws when the cluster has no backend or the backend returns no data.
        val data = backend?.clusterData(previousClusterData)
            ?: throw Exception("Up to date cluster data for cluster $clusterId cannot be retrieved")

        // Options are passed only when they changed; otherwise null is passed. Queues are always
        // written.
        storage().updateCluster(clusterId, data.state, if (previousClusterData.options != data.options) data.options else null)
        storage().updateClusterQueues(clusterId, data.queues)
        return data
    }

    override fun scheduleClusterForCreation(templateId: String, input: Map<String, String>): ClusterData {
        val template = parseTemplate(storage().findTemplate(templateId))
        // The backend is chosen by the parsed template's backend field, since no cluster exists
        // yet.
        val data = container.backendFactory().backend(template.backend).clusterFromTemplate(template, input)

        storage().addCluster(data)
        return data
    }

    override fun scheduleClusterForUpdate(templateId: String, clusterId: String) {
        val template = storage().findTemplate(templateId)
        // Validation runs before anything is changed, so a rejected update leaves the stored
        // cluster untouched.
        validateUpdate(clusterId, template)

        // The cast throws a ClassCastException for any template whose parser does not produce a
        // ParallelClusterTemplate.
        val parsedTemplate = parseTemplate(template) as ParallelClusterTemplate

        val cluster = container.storage().findCluster(clusterId)
        // The stored options JSON is decoded, only config is replaced by the template's raw
        // config, and every other option is kept.
        val oldClusterOptions = Gson().fromJson(cluster.options, ParallelCluster.ParallelClusterOptions::class.java)
        val newClusterOptions = oldClusterOptions.copy(config = parsedTemplate.rawConfig)

        // The cluster is only marked WAITING_FOR_UPDATE with the new options; this method makes no
        // backend call.
        container.storage().updateCluster(clusterId, ClusterState.WAITING_FOR_UPDATE, Gson().toJson(newClusterOptions))
    }

    private fun validateUpdate(clusterId: String, template: TemplateData) {
        with(template.options) {
            if (requireParameter("type") == "ParallelCluster3") {
                val profileName = requireParameter("profileName")
                val pclusterRoleArn = requireParameter("pclusterRoleArn")
                val config = requireParameter("config")
                val region = requireParameter("region")

                val provider = TemporaryCredentialsProvider(container, profileName, region, pclusterRoleArn)
                parallelClusterCli(provider)
                    .validateClusterUpdate(region, clusterId, config)
            }
        }
    }

    override fun importCluster(
        id: String,
        label: String,
        type: String,
        scheduler: String,
        userMode: String,
        input: Map<String, String>
    ): ClusterData {
        val backendName = "${type}_${scheduler.lowercase(Locale.getDefault())}"
        val backend = container.backendFactory().backend(backendName)

        // The backend starts from an UNKNOWN cluster with the scheduler uppercased, no queues, the
        // admin-only ACL and the user mapping read from userMode, then adds details from input.
        val imported = backend.importedCluster(
            ClusterData(
                id, label, ClusterState.UNKNOWN, backendName, scheduler.uppercase(Locale.getDefault()),
                emptyList(),
                AclData(AclData.AclPriority.ALLOW, listOf("allow-to[applications:admin]", "admin-only")),
                RemoteUserMapper.readFromString(userMode)),
            input)
        storage().addCluster(imported)
        return imported
    }

    /**
     * The ACL is replaced, not merged: acl ["groupA"] gives "allow-to[applications:admin]",
     * "admin-only" and "allow-to[applications:groupA]", dropping any earlier entries.
     */
    override fun shareCluster(clusterId: String, acl: List<String>) {
        val storage = container.storage()
        storage.updateClusterAcl(
            clusterId,
            AclData(
                AclData.AclPriority.ALLOW,
                listOf(
                    "allow-to[applications:admin]",
                    "admin-only"
                ) + acl.map { "allow-to[applications:$it]" }
            )
        )
    }

    override fun scheduleClusterForDeletion(clusterId: String) =
        container.storage().updateCluster(clusterId, ClusterState.WAITING_FOR_DELETION)

    override fun scheduleClusterForStop(clusterId: String) =
        container.storage().updateCluster(clusterId, ClusterState.WAITING_FOR_STOP)

    override fun scheduleClusterForStart(clusterId: String) =
        container.storage().updateCluster(clusterId, ClusterState.WAITING_FOR_START)

    /**
     * Restore resets the stored state to UNKNOWN rather than to a waiting state.
     */
    override fun scheduleClusterForRestore(clusterId: String) =
        container.storage().updateCluster(clusterId, ClusterState.UNKNOWN)

    /**
     * Any failure, not only a missing application, is logged and gives null.
     */
    override fun applicationInfo(applicationId: String): JobInfo? {
        return try {
            JobInfo(storage().findApplication(applicationId))
        } catch (e: Exception) {
            log().error("Application $applicationId not found", e)
            null
        }
    }

    override fun jobInfo(jobId: String, clusterId: String): JobInfo? {
        return try {
            // The persisted job is looked up first, so a job the storage does not know gives null
            // even if the backend knows it.
            val persistedJob = container.storage().findJob(clusterId, jobId)
            val backend = backend(clusterId)
            val remoteInfo = backend?.jobInfo(clusterId, jobId)
            // Fresh backend information is merged with the application and written back to
            // storage; without it the persisted job is returned unchanged.
            if (remoteInfo != null) {
                val info = JobInfo(container.storage().findApplication(persistedJob.applicationId), remoteInfo)
                container.storage().updateJob(info)
                info
            } else {
                persistedJob
            }
        } catch (e: Exception) {
            log().error("Could not find job $jobId on cluster $clusterId", e)
            null
        }
    }

    override fun checkSubmission(application: ApplicationData) {
        val backend = backend(application.clusterId)
        backend?.checkSubmission(application)
    }

    override fun jobAction(clusterId: String, jobIds: List<String>, action: JobAction): String {
        val backend = backend(clusterId)
        // An unknown cluster gives "" instead of a backend result.
        return backend?.jobAction(clusterId, jobIds, action) ?: ""
    }

    override fun applicationAction(applicationIds: List<String>, action: JobAction): String {
        // Only KILL is acted on; every other action is ignored, and the result is always "".
        for (applicationId in applicationIds) {
            when (action) {
                JobAction.KILL -> applicationKill(applicationId)
                else -> {}
            }
        }

        return ""
    }

    override fun describeCluster(clusterId: String): ClusterData {
        return storage().findCluster(clusterId)
    }

    override fun listClusterRules(): Map<String, Pair<String, AclData>> {
        return rules.listRules()
    }

    override fun listClusters(): List<ClusterData> {
        return storage().listClusters()
    }

    override fun listHosts(clusterId: String): List<HostData> {
        val backend = backend(clusterId)
        return backend?.listHosts(clusterId) ?: emptyList()
    }

    override fun listRuleHosts(ruleId: String): List<HostData> {
        val rule = rules.findRule(ruleId)
        return rule.listHosts()
    }

    override fun listJobs(clusterId: String): List<JobInfo> {
        return storage().listJobs(listJobsFilter(clusterId))
    }

    override fun listClusterQueues(clusterId: String): List<QueueData> {
        val backend = backend(clusterId)
        return backend?.listQueues(clusterId) ?: emptyList()
    }

    override fun listRuleQueues(ruleId: String): List<QueueData> {
        val rule = rules.findRule(ruleId)
        return rule.listQueues()
    }

    override fun listJobActions(clusterId: String, jobId: String): List<JobAction> {
        // An error or an unknown cluster gives an empty list, which differs from a list holding
        // NO_ACTION.
        val actions = try {
            val backend = backend(clusterId)
            backend?.listJobActions(clusterId, jobId)
        } catch (e: Exception) {
            log().error("Job actions could not be retrieved for job $jobId on cluster $clusterId", e)
            null
        }
        return actions ?: listOf()
    }

    override fun listApplicationActions(applicationId: String): List<JobAction> {
        val actions = try {
            val application = storage().findApplication(applicationId)
            // KILL is offered only for killable states; otherwise NO_ACTION is returned so the
            // list is not empty.
            if (application.state.killable()) {
                listOf(JobAction.KILL)
            } else {
                listOf(JobAction.NO_ACTION)
            }
        } catch (e: Exception) {
            log().error("listApplicationActions for application $applicationId failed", e)
            null
        }

        return actions ?: listOf()
    }

    override fun listClusterActions(clusterId: String): List<ClusterAction> {
        // The offered actions depend only on the stored state, not on a fresh backend query.
        val clusterState = storage().findCluster(clusterId).state
        return when (clusterState) {
            // actions for Ready State
            ClusterState.READY -> {
                listOf(
                    ClusterAction.STOP,
                    ClusterAction.SHARE,
                    ClusterAction.RENAME,
                    ClusterAction.REFRESH,
                    ClusterAction.RESTORE
                )
            }
            // actions for Creating, Updating or Unknown State
            ClusterState.CREATING, ClusterState.UPDATING, ClusterState.UNKNOWN -> {
                listOf(
                    ClusterAction.RENAME,
                    ClusterAction.REFRESH
                )
            }
            // actions for Error State
            ClusterState.ERROR -> {
                listOf(
                    ClusterAction.RENAME,
                    ClusterAction.DELETE,
                    ClusterAction.RESTORE
                )
            }
            // a stopped cluster can be deleted only when no application uses it
            ClusterState.STOPPED -> {
                listOf(
                    ClusterAction.START,
                    ClusterAction.RENAME,
                    ClusterAction.REFRESH,
                    ClusterAction.RESTORE
                ) + (
                        if (storage().listApplications().none{ it.clusterId == clusterId })
                            listOf(ClusterAction.DELETE)
                        else
                            emptyList()
                        )
            }
            else -> {
                // Any state not matched above offers only REFRESH.
                listOf(
                    ClusterAction.REFRESH
                )
            }
        }
    }

    /**
     * Killing here only marks the application ERROR, first through the application manager and
     * then directly in storage; no backend call is made. Errors are logged per application, so
     * applicationAction still handles the remaining ids.
     */
    private fun applicationKill(applicationId: String) {
        try {
            container.applicationManager().updateApplicationState(
                storage().findApplication(applicationId),
                ApplicationState.ERROR
            )
            storage().updateApplicationState(applicationId, ApplicationState.ERROR)
        } catch (e: Exception) {
            log().error("applicationKill failed for application $applicationId", e)
        }
    }

    private fun parallelClusterCli(provider: TemporaryCredentialsProvider) =
        ParallelCluster3Cli(container.log(), provider)

    /**
     * Only EntityNotFoundException is turned into null; errors from the backend factory reach the
     * caller.
     */
    internal fun backend(clusterId: String): HpcBackend? {
        return try {
            backendFactory().backend(storage().findCluster(clusterId).backendName)
        } catch (e: EntityNotFoundException) {
            container.log().error(e.message)
            null
        }
    }
}
