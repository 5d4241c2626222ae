/*
 * Builds ParallelCluster records from templates and drives their create, update, delete, stop and
 * start through a command-line client. The client is chosen by the installed pcluster major
 * version and runs with temporary credentials. Each lifecycle call returns a copy of the cluster
 * with a pending state, or ERROR if anything throws, and never mutates its input. Application work
 * is passed to the remote spooler and data-transfer helpers. `prepareSubmit` is a small state
 * machine keyed on the application's stored backend-operation string and advances one step per
 * call.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.plugin.hpc.clustermanager.backend.ShellCommand
import com.raldanor.plugin.hpc.clustermanager.backend.ShellCommandResult
import com.raldanor.plugin.hpc.clustermanager.backend.aws.TemporaryCredentialsProvider
import com.raldanor.plugin.hpc.clustermanager.backend.pcluster.DefaultParallelClusterBackend.BackendOperation.COPYING_DATA_TO_REMOTE
import com.raldanor.plugin.hpc.clustermanager.backend.pcluster.DefaultParallelClusterBackend.BackendOperation.NONE
import com.raldanor.plugin.hpc.clustermanager.backend.pcluster.DefaultParallelClusterBackend.BackendOperation.UNKNOWN
import com.raldanor.plugin.hpc.clustermanager.backend.pcluster.ParallelCluster.ParallelClusterOptions
import com.raldanor.plugin.hpc.clustermanager.backend.pcluster.ParallelClusterState.CREATING
import com.raldanor.plugin.hpc.clustermanager.backend.pcluster.ParallelClusterState.DELETING
import com.raldanor.plugin.hpc.clustermanager.backend.pcluster.ParallelClusterState.STARTING
import com.raldanor.plugin.hpc.clustermanager.backend.pcluster.ParallelClusterState.STOPPING
import com.raldanor.plugin.hpc.clustermanager.backend.pcluster.ParallelClusterState.UPDATING
import com.raldanor.plugin.hpc.clustermanager.backend.pcluster.ParallelClusterState.WaitingForOperation.WAITING_FOR_CREATION
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.common.model.AclData.AclPriority
import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.ApplicationState
import com.raldanor.plugin.hpc.common.model.ApplicationState.PENDING
import com.raldanor.plugin.hpc.common.model.ApplicationState.PREPARING
import com.raldanor.plugin.hpc.common.model.ApplicationState.PREPARING_REMOTE
import com.raldanor.plugin.hpc.common.model.ApplicationState.WAITING_FOR_SUBMISSION
import com.raldanor.plugin.hpc.common.model.Entity
import com.raldanor.plugin.hpc.common.model.SpoolerFileInfo
import com.raldanor.plugin.hpc.common.model.SsmCommandData.SsmOutcome
import java.util.UUID

/**
 * The only field is the container. Every helper, credentials provider and CLI client is built anew
 * on each call, so each cluster operation runs `pcluster version` again.
 */
class DefaultParallelClusterBackend(val container: PluginContainer) : ParallelClusterBackend {

    /**
     * Stored on the application as the enum name. NONE stands for a null value and UNKNOWN for a
     * string that matches no constant. `prepareSubmit` takes no action for COPYING_DATA_TO_S3.
     */
    enum class BackendOperation {
        UNKNOWN, NONE, COPYING_DATA_TO_S3, COPYING_DATA_TO_REMOTE
    }

    /**
     * Only builds the record and calls no AWS service; the cluster starts in WAITING_FOR_CREATION
     * until `createCluster` is run. A blank name throws IllegalArgumentException.
     */
    override fun clusterFromTemplate(template: ParallelClusterTemplate, input: ParallelClusterCreationParameters): ParallelCluster {
        require(input.clusterName.isNotBlank()) { "Cluster name must not be blank" }
        // Example: template "gpu_nodes v2" gives "gpu-nodes-v2-" plus the UUID, since each run of
        // disallowed characters collapses to one dash. The UUID is 36 characters, so a template
        // name longer than 23 characters gets the UUID cut short by take(60).
        return ParallelCluster(
            // Only letters, digits and dashes, at most 60 characters
            id = Regex("[^a-zA-Z0-9-]+").replace("${template.name}-${UUID.randomUUID()}", "-").take(60),
            label = input.clusterName,
            state = WAITING_FOR_CREATION,
            backendName = template.backend,
            scheduler = template.config.scheduler,
            queues = template.config.queues,
            acl = AclData(AclPriority.ALLOW, listOf("allow-to[applications:admin]", "admin-only")),
            remoteUserMapper = input.remoteUserMapper,
            options = ParallelCluster.ParallelClusterOptions(
                profileName = template.profileName,
                region = template.config.awsRegion,
                config = template.rawConfig,
                bucketArn = template.bucketArn,
                ssmRoleArn = template.ssmRoleArn,
                s3RoleArn = template.s3RoleArn,
                pclusterRoleArn = template.pclusterRoleArn
            )
        )
    }

    /**
     * The script is prepared before the state change, so if `prepare` throws, the state is left
     * unchanged.
     */
    override fun prepareApplication(application: ApplicationData) {
        RemoteScript(container).prepare(application)
        container.applicationManager().updateApplicationState(application, PENDING, listOf(PREPARING))
    }

    /**
     * CREATING only means the request was accepted. Every failure becomes ERROR on the returned
     * copy instead of being thrown: a null config, a failed version lookup, a credentials error or
     * a CLI error.
     */
    override fun createCluster(cluster: ParallelCluster) = cluster.copy(
        state = try {
            val options: ParallelClusterOptions = cluster.options
            parallelClusterClient(cluster).createCluster(options.region, options.config!!, cluster.id)
            CREATING
        } catch (exc: Exception) {
            container.log().error("Cluster creation failed for cluster ${cluster.id}", exc)
            ParallelClusterState.ERROR
        }
    )

    /**
     * Same pattern as `createCluster`: it resubmits the cluster's stored raw config, and any
     * exception is logged and turned into ERROR.
     */
    override fun updateCluster(cluster: ParallelCluster) = cluster.copy(
        state = try {
            val options: ParallelClusterOptions = cluster.options
            parallelClusterClient(cluster).updateCluster(options.region, options.config!!, cluster.id)
            UPDATING
        } catch (exc: Exception) {
            container.log().error("Cluster update failed for cluster ${cluster.id}", exc)
            ParallelClusterState.ERROR
        }
    )

    /**
     * Unlike create and update, this needs no config, only the region and cluster id.
     */
    override fun deleteCluster(cluster: ParallelCluster) = cluster.copy(
        state = try {
            val options: ParallelClusterOptions = cluster.options
            parallelClusterClient(cluster).deleteCluster(options.region, cluster.id)
            DELETING
        } catch (exc: Exception) {
            container.log().error("Cluster deletion failed for cluster ${cluster.id}", exc)
            ParallelClusterState.ERROR
        }
    )

    /**
     * Same catch-all pattern; STOPPING is a requested state, not a confirmed one.
     */
    override fun stopCluster(cluster: ParallelCluster) = cluster.copy(
        state = try {
            val options: ParallelClusterOptions = cluster.options
            parallelClusterClient(cluster).stopCluster(options.region, cluster.id)
            STOPPING
        } catch (exc: Exception) {
            container.log().error("Cluster stop failed for cluster ${cluster.id}", exc)
            ParallelClusterState.ERROR
        }
    )

    /**
     * Same catch-all pattern; STARTING is a requested state, not a confirmed one.
     */
    override fun startCluster(cluster: ParallelCluster) = cluster.copy(
        state = try {
            val options: ParallelClusterOptions = cluster.options
            parallelClusterClient(cluster).startCluster(options.region, cluster.id)
            STARTING
        } catch (exc: Exception) {
            container.log().error("Cluster start failed for cluster ${cluster.id}", exc)
            ParallelClusterState.ERROR
        }
    )

    /**
     * Unlike the lifecycle methods, exceptions from the client or the version lookup propagate
     * here. A null result from the client gives null.
     */
    override fun clusterInfo(cluster: ParallelCluster): ParallelCluster? {
        val result = parallelClusterClient(cluster).clusterInfo(cluster)
        return if (result != null) {
            // Replaces the state and records the CloudFormation stack ARN and the head node
            // instance id in the options. All other options are kept.
            cluster.copy (
                state = result.status.efState,
                options = cluster.options.copy(
                    cloudformationStackArn = result.cloudformationStackArn,
                    instanceId = result.masterInstanceId,
                )
            )
        } else {
            null
        }
    }

    /**
     * Takes credentials from the explicit arguments rather than from a cluster. Only failures are
     * logged, with the elapsed time, and the exception is rethrown.
     */
    override fun clusterList(profileName: String, region: String, roleArn: String): Map<String, ParallelClusterState> = container.log().let { log ->
        val description = "clusterList"
        val start = System.currentTimeMillis()
        try {
            parallelClusterClient(
                temporaryCredentialsProvider(profileName, region, roleArn)
            ).clusterList(region)
        } catch (ex: Exception) {
            log.debug("MONITORING: $description executed in ${System.currentTimeMillis() - start} msec with outcome FAILURE, exception ${ex::class} and error message ${ex.message}")
            throw ex
        }
    }

    override fun browseRspooler(application: ApplicationData, path: String, sortBy: String): List<SpoolerFileInfo> =
        remoteSpooler(application).browseRspooler(path, sortBy)

    override fun copyToLocalSpooler(application: ApplicationData, fileNames: String, path: String, localSpooler: String) =
        dataTransfer().copyFilesToLocalSpooler(application, fileNames, path, localSpooler)

    override fun deleteRemoteData(application: ApplicationData) = dataTransfer().deleteRemoteData(application)

    override fun copyDataFromLocal(application: ApplicationData) = dataTransfer().copyDataFromLocal(application)

    /**
     * Called repeatedly. Trace: a null operation maps to NONE, which starts the async copy and
     * stores COPYING_DATA_TO_S3. Later calls with that value fall to `else` and do nothing.
     * COPYING_DATA_TO_REMOTE polls the SSM command log. Name matching is exact and case-sensitive,
     * so "copying_data_to_s3" maps to UNKNOWN and the application goes to ERROR.
     */
    override fun prepareSubmit(application: ApplicationData) {
        when (
            val operation: BackendOperation = application.backendOperation?.run {
                BackendOperation.values().firstOrNull { it.name == this } ?: UNKNOWN
            } ?: NONE
        ) {
            NONE -> {
                // The backslash keeps `${EF_ROOT}` as literal text instead of a Kotlin template.
                // The marker is written only after the action is scheduled, so if scheduling
                // throws, the next call tries again.
                container.serviceExecutor().executeAsynchronously(
                    "\${EF_ROOT}/plugins/hpc/services/parallelcluster.actions.xml",
                    "//parallelcluster.actions/application.copyDataFromLocal",
                    mapOf(
                        "application_id" to application.id
                    )
                )
                container.storage().updateApplicationBackendOperation(application, BackendOperation.COPYING_DATA_TO_S3.name)
            }
            COPYING_DATA_TO_REMOTE -> checkRemoteCopyCompleted(application)
            UNKNOWN -> {
                container.log().error("Application ${application.id} has a not recognized backend operation: ${application.backendOperation}")
                container.applicationManager().updateApplicationState(application, ApplicationState.ERROR)
            }
            else -> {}
        }
    }

    /**
     * Reads the SSM command log stored under the "COPYTOREMOTE" key. A missing log fails the
     * application.
     */
    private fun checkRemoteCopyCompleted(application: ApplicationData) {
        when (val command = container.storage().loadSsmCommandLog(Entity.APPLICATION, application.id, "COPYTOREMOTE")) {
            null -> {
                container.log().error("SUBMIT command log not found for application ${application.id}")
                container.applicationManager().updateApplicationState(application, ApplicationState.ERROR)
            }
            else -> when (command.outcome) {
                // A false return from the state update triggers deletion of the remote copy.
                SsmOutcome.SUCCESS -> if (!container.applicationManager().updateApplicationState(application, WAITING_FOR_SUBMISSION, listOf(PREPARING_REMOTE))) {
                    dataTransfer().deleteRemoteData(application)
                }
                // The application is marked ERROR before its remote data is removed.
                SsmOutcome.ERROR -> {
                    container.log().error("SsmCommandData associated with ${application.id} is in ERROR state: ${command.message}")
                    container.applicationManager().updateApplicationState(application, ApplicationState.ERROR)
                    dataTransfer().deleteRemoteData(application)
                }
                else -> {}
            }
        }
    }

    private fun dataTransfer() = ParallelClusterDataTransfer(container)
    private fun remoteSpooler(application: ApplicationData) = ParallelClusterRemoteSpooler(container, application)

    private fun temporaryCredentialsProvider(profileName: String, region: String, roleArn: String) =
        TemporaryCredentialsProvider(container, profileName, region, roleArn)

    /**
     * This overload uses the profile, region and pcluster role stored in the cluster's options.
     */
    private fun parallelClusterClient(cluster: ParallelCluster) = parallelClusterClient(temporaryCredentialsProvider(cluster.options.profileName, cluster.options.region, cluster.options.pclusterRoleArn))

    // Picks the CLI wrapper matching the installed pcluster major version
    private fun parallelClusterClient(credentialsProvider: TemporaryCredentialsProvider): ParallelClusterClient = parallelClusterInstalledVersion().let {
        // A prefix test on the trimmed output: "2.11.4" selects the version 2 CLI, while "3.0.1"
        // or any other text not starting with "2" selects version 3.
        if (it.startsWith("2")) {
            ParallelCluster2Cli(container.log(), credentialsProvider)
        } else {
            ParallelCluster3Cli(container.log(), credentialsProvider)
        }
    }

    private fun parallelClusterInstalledVersion() = "pcluster version".let { command ->
        val shellResult: ShellCommandResult = shellCommand().execBash(cmd = command)
        // A non-zero exit throws. The lifecycle methods catch this as ERROR, but `clusterInfo` and
        // `clusterList` pass it to their callers.
        if (shellResult.exitValue != 0) throw Exception("Cannot retrieve pcluster version: command failed with error ${shellResult.exitValue}, output ${shellResult.stdout}, error ${shellResult.stderr}")
        // The output is trimmed so that a trailing newline does not affect the prefix test in the
        // client selection.
        shellResult.stdout!!.trim()
    }

    /**
     * All shell access here goes through this method.
     */
    private fun shellCommand(): ShellCommand = ShellCommand
}
