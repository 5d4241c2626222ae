/*
 * Creates HPC application records and moves them through their lifecycle from periodic refresh
 * passes, while keeping the status of each application's spooler in step. start stores a new
 * PREPARING application and refreshes it at once. refreshApplications and
 * refreshSubmittedApplications walk every stored application: the first runs per-state actions,
 * the second completes SUBMITTED applications whose jobs have all finished. State changes go
 * through updateApplicationAndSpoolerState, which reads the spooler's jobs, applies the change,
 * and sets the spooler status only if the change took effect. Validation is split: validate queues
 * an asynchronous service action, and runValidationScript turns a VALIDATING application into
 * PREPARING_REMOTE or ERROR according to the script's output.
 */
package com.raldanor.plugin.hpc.applicationmanager

import com.raldanor.plugin.hpc.common.CurrentTime
import com.raldanor.plugin.hpc.common.HpcConfigOptions
import com.raldanor.plugin.hpc.common.Shell
import com.raldanor.plugin.hpc.common.api.ApplicationManager
import com.raldanor.plugin.hpc.common.api.ClusterManager
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.api.Storage
import com.raldanor.plugin.hpc.common.measureTime
import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.ApplicationInput
import com.raldanor.plugin.hpc.common.model.ApplicationState
import com.raldanor.plugin.hpc.common.model.ClusterState
import com.raldanor.plugin.hpc.common.model.EfJobStatus
import com.raldanor.plugin.hpc.common.model.EntityNotFoundException
import com.raldanor.plugin.hpc.common.model.JobInfo
import com.raldanor.plugin.hpc.common.model.SpoolerData
import com.raldanor.plugin.hpc.common.model.SpoolerStatus
import com.raldanor.plugin.hpc.common.tryAndLog
import com.raldanor.util.FileSystem
import org.apache.avalon.framework.logger.Logger
import java.util.Base64
import java.util.UUID

class DefaultApplicationManager(private val container: PluginContainer) : ApplicationManager {

    val clusterManager: ClusterManager = container.clusterManager()

    /**
     * Resolved once at construction, although several methods still call container.storage() and
     * container.log() directly.
     */
    val storage: Storage = container.storage()

    val log: Logger = container.log()


    override fun start(input: ApplicationInput) =

        measureTime(log, "DefaultApplicationManager.start") {

            val applicationId = generateApplicationId()
            val cluster = clusterManager.findCluster(input.ruleId)
            // The hidden files are written before the record is stored, so if writing them throws,
            // addApplication is never reached.
            saveHiddenSpoolerFiles(input, applicationId, cluster.id)

            // remoteUser is mapped from the owner once, here, and kept on the stored record.
            ApplicationData(
                    state = ApplicationState.PREPARING,
                    spooler = SpoolerData(uri = input.spooler.uri, name = input.spooler.name, path = input.spooler.path),
                    id = applicationId,
                    owner = input.owner,
                    clusterId = cluster.id,
                    environment = input.environment,
                    jobInput = input.job,
                    remoteUser = cluster.remoteUserMapper.mapToRemoteUser(input.owner)

            ).also {
                storage.addApplication(it)
                // Refreshing straight away lets the backend start preparing a PREPARING
                // application without waiting for the next poll.
                refreshApplication(it)
            }
        }

    override fun refreshApplications() {

        // Clusters are refreshed before applications because the second half of each application
        // refresh is gated on its cluster's state.
        measureTime(log, "refreshClusters") {
            clusterManager.refreshClusters()
        }

        measureTime(log, "refreshApplications") {
            storage.listApplications().forEach {
                measureTime(log, "refreshApplication ${it.id}") {
                    // Each application gets its own timing and tryAndLog wrapper, so any error is
                    // logged with that application's id.
                    tryAndLog(container.log(), "refreshApplication failed for application ${it.id}") { refreshApplication(it) }
                }
            }
        }
    }

    private fun generateApplicationId() = UUID.randomUUID().toString()

    override fun deleteApplication(application: ApplicationData) {
        storage.deleteApplication(application.id)
        // The storage record is removed before the application's temp directory under the
        // configured temp root.
        fileSystem().delete(application.tmpDir(efTempRoot()))
    }

    override fun updateApplicationState(application: ApplicationData, state: ApplicationState, from: List<ApplicationState>?): Boolean {

        // from lists the states the application must currently be in; it is passed to storage
        // unchanged, including null.
        return updateApplicationAndSpoolerState(application) { storage -> storage.updateApplicationState(application, state, from) }
    }

    override fun registerJobSubmission(application: ApplicationData, jobId: String): Boolean {

        return updateApplicationAndSpoolerState(application, JobSubmissionUpdate(application, jobId))
    }


    override fun refreshSubmittedApplications() {
        storage.listApplications().filter {
            it.state == ApplicationState.SUBMITTED
        }.forEach {
            val jobs = container.storage().listJobs(SubmittedApplicationFilter(it))
            if (jobs.isNotEmpty()) {
                val isFinalState = jobs.all {
                    // A job counts as finished only if its efStatus string equals the name of a
                    // final EfJobStatus; an unrecognised string counts as not finished.
                    EfJobStatus.values().filter { it.final }.map { it.name }.contains(it.status.efStatus)
                }
                // Two jobs with one finished and one still running give isFinalState false, so the
                // lambda returns false and the spooler status is left alone; an application with
                // no jobs is skipped and stays SUBMITTED.
                updateApplicationAndSpoolerState(it) { storage ->
                    if (isFinalState) {
                        // The SUBMITTED guard means a concurrent transition out of SUBMITTED makes
                        // this update return false.
                        storage.updateApplicationState(it, ApplicationState.COMPLETED, listOf(ApplicationState.SUBMITTED))
                    } else {
                        false
                    }
                }
            }
        }
    }

    private fun updateApplicationAndSpoolerState(application: ApplicationData, applicationUpdateFunction: (Storage) -> Boolean): Boolean {

        // read current applications in order to compute spooler state
        val spoolerApplications = container.storage().spoolerApplications(application.spooler.uri)
        // Jobs are fetched only when some application on this spooler is SUBMITTED; otherwise
        // SpoolerStatus.from receives null job statuses.
        val jobs: List<JobInfo>? = if (spoolerApplications.any { it.state == ApplicationState.SUBMITTED }) {
            container.storage().listJobs(ApplicationIdFilter(spoolerApplications))
        } else {
            null
        }
        // apply the application update
        val updated = applicationUpdateFunction.invoke(container.storage())
        if (updated) {
            // update spooler state
            container.spoolerManager().setSpoolerStatus(application.spooler.uri, spoolerStatus(application, jobs))
        }
        return updated
    }

    private fun spoolerStatus(application: ApplicationData, jobs: List<JobInfo>?) =
            SpoolerStatus.from(
                    container.log(),
                    container.storage().spoolerApplications(application.spooler.uri).map { it.state },
                    jobs?.map {
                        // An efStatus that names no enum value maps to Unknown instead of failing.
                        EfJobStatus.values().find { status -> status.name == it.status.efStatus } ?: EfJobStatus.Unknown
                    })

    /**
     * Works in two phases on the passed-in object: first preparation or TTL expiry, then, for a
     * READY cluster, one step chosen by the state the application had when it was passed in.
     */
    fun refreshApplication(application: ApplicationData) {

        val cluster = storage.findCluster(application.clusterId)

        // A null ttl means this state never expires.
        val ttl = application.state.ttl(container.environment())
        if (application.state == ApplicationState.PREPARING) {
            this.container.backendFactory().backend(cluster.backendName).prepareApplication(application)
        } else if (ttl != null) {
            val stateEnteringTime = storage.getApplicationTransitionTimeTo(application.id, application.state)
            val now = currentTime().millis()
            // With a one-hour ttl and the state entered 61 minutes ago, 3,660,000 ms exceeds
            // 3,600,000 ms, so the TTL has expired.
            if (now - stateEnteringTime > ttl.toMillis()) {
                log.debug("${application.state} TTL expired for application ${application.id}")
                // An expired application is deleted only once its spooler directory no longer
                // exists; otherwise it is kept and checked again on later passes.
                if (!fileSystem().exists(application.spooler.path)) {
                    log.debug("Spooler ${application.spooler.path} does not exist for application ${application.id}: going to delete it")
                    deleteApplication(application)
                }
            }
        }

        // On a cluster that is not READY nothing advances; later refresh passes check again.
        if (cluster.state == ClusterState.READY) {
            // cluster is ready: check application status
            when (application.state) {

                ApplicationState.PENDING -> validate(application)

                ApplicationState.PREPARING_REMOTE ->
                    this.clusterManager.prepareRemoteForSubmit(application)

                ApplicationState.WAITING_FOR_SUBMISSION ->
                    this.clusterManager.submit(application)

                ApplicationState.SUBMITTING ->
                    // check submission status
                    this.clusterManager.checkSubmission(application)

                else -> { // nothing to do
                }
            }
        }
    }

    private fun validate(application: ApplicationData) {
        // Without a script path, validation is skipped; a value that is not a String makes the
        // cast throw.
        val scriptPath: String? = application.environment.get("HPCC_VALIDATION_SCRIPT_PATH") as String?
        if (scriptPath == null) {
            updateApplicationState(application, ApplicationState.PREPARING_REMOTE, listOf(ApplicationState.PENDING))
        } else {
            val updated = updateApplicationState(application, ApplicationState.VALIDATING, listOf(ApplicationState.PENDING))
            // The service action is queued only by the call that won the PENDING to VALIDATING
            // transition, so one application gets one launch even if refreshes overlap.
            if (updated) {
                log.debug("Launching asynchronous validation for ${application.id}")
                this.container.serviceExecutor().executeAsynchronously(
                        "\${EF_ROOT}/plugins/hpc/services/hpc.actions.xml", "//hpc.actions/application.validate", mapOf(
                        "application_id" to application.id,
                        "script_path" to scriptPath))
            }
        }
    }

    override fun runValidationScript(applicationId: String, scriptPath: String) {

        val application: ApplicationData
        try {
            application = storage.findApplication(applicationId)
        } catch (ex: EntityNotFoundException) {
            // An application deleted in the meantime is ignored without any state change.
            return
        }
        val errorMessage = "Validation for application $applicationId failed, the application will be transitioned into ERROR state"
        val scriptOutput: String? = try {
            if (application.state == ApplicationState.VALIDATING) {
                val envScriptContent = shell().generateEnvScript(application.environment)
                // The environment script is Base64-encoded from its UTF-8 bytes so it travels as a
                // single text parameter.
                val envScriptContentBase64 = base64Encoder().encodeToString(envScriptContent.toByteArray())
                container.serviceExecutor().executeAsUser(application.owner, "\${EF_ROOT}/plugins/hpc/lib/xml/hpc.actions.xml",
                        "//hpc.actions/run.bash.command", mapOf("env_script_content" to envScriptContentBase64, "command" to scriptPath))
            } else {
                "Validation script not executed because application state was " + application.state
            }
        } catch (e: Exception) {
            log.error(errorMessage, e)
            null
        }
        // null here means the script call threw; the ERROR update is made without a from-state
        // guard.
        if (scriptOutput == null) {
            updateApplicationState(application, ApplicationState.ERROR)
        } else {
            // Output is matched exactly, so "SUCCESS" followed by a newline falls to the else
            // branch.
            when (scriptOutput) {
                "SUCCESS" -> {
                    log.debug("Script $scriptPath returned state SUCCESS for application ${applicationId}")
                    // Guarded on VALIDATING, so an application that left that state in the
                    // meantime is not moved, and the outcome is only logged.
                    if (updateApplicationState(application, ApplicationState.PREPARING_REMOTE, listOf(ApplicationState.VALIDATING))) {
                        log.debug("Application ${applicationId} transitioned into PREPARING_REMOTE state")
                    } else {
                        log.debug("Application ${applicationId} could not transition into PREPARING_REMOTE state")
                    }
                }
                "FAILURE" -> {
                    updateApplicationState(application, ApplicationState.ERROR)
                    log.debug("Script $scriptPath returned state FAILURE, the application has transitioned into ERROR state")
                }
                else -> {
                    updateApplicationState(application, ApplicationState.ERROR)
                    log.error("Script $scriptPath returned a state not in SUCCESS/FAILURE, the application has transitioned into ERROR State. Script output: " + scriptOutput)
                }
            }
        }
    }

    /**
     * Writes the hidden <tt>.rspooler</tt> and <tt>.cluster</tt> files into the spooler directory,
     * running the command as the application owner.
     */
    private fun saveHiddenSpoolerFiles(input: ApplicationInput, applicationId: String, clusterId: String) {
        val path = input.spooler.path
        // Every value is shell-quoted, so spaces or quotes in the spooler path cannot split the
        // command.
        val command = "echo ${shellQuote(rspoolerUri(applicationId))} > ${shellQuote("$path/.rspooler")}; " +
                "echo ${shellQuote(clusterId)} > ${shellQuote("$path/.cluster")}"
        this.container.serviceExecutor().executeAsUser(
                input.owner, "\${EF_ROOT}/plugins/hpc/lib/xml/hpc.actions.xml",
                "//hpc.actions/run.bash.command", mapOf(
                "command" to command))
    }

    /**
     * The application id is placed between a fixed prefix and a fixed suffix.
     */
    private fun rspoolerUri(applicationId: String) = "hpc:host:/path:" + applicationId + ":Remote"

    /**
     * Each single quote becomes close-quote, escaped quote, reopen: it's becomes 'it'\''s'.
     */
    private fun shellQuote(value: String) = "'" + value.replace("'", "'\\''") + "'"

    private fun currentTime(): CurrentTime {

        return CurrentTime;
    }

    private fun shell(): Shell {

        return Shell(container.log())
    }

    private fun base64Encoder() = Base64.getEncoder()

    private fun fileSystem() = FileSystem

    private fun efTempRoot(): String {

        // Read from the environment on each call rather than cached.
        return HpcConfigOptions.HpcStringConfigOptions.EF_TEMP_ROOT.value(container.environment());
    }
}
