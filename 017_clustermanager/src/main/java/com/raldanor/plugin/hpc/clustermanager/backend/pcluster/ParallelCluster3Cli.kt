/*
 * Drives the ParallelCluster 3 command-line tool through bash to describe, list, create, update,
 * validate, stop, start and delete clusters. Each operation builds a command string with the
 * region and cluster name single-quoted, then runs it through execute with the temporary
 * credentials map. A nonzero exit either throws or, where failOnError is false, leaves the caller
 * to read the JSON on stdout with Gson. Config text is written to a random file under TMPDIR (or
 * /tmp) /templates before the command that names it. Reported statuses are matched to enum values
 * by exact name, with UNKNOWN as the fallback, and then adjusted by the compute fleet state.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.plugin.hpc.clustermanager.backend.ShellCommand
import com.raldanor.plugin.hpc.clustermanager.backend.ShellCommandResult
import com.raldanor.plugin.hpc.clustermanager.backend.aws.TemporaryCredentialsProvider
import com.raldanor.plugin.hpc.clustermanager.backend.pcluster.ParallelClusterInfo.ParallelClusterHostStatus
import com.raldanor.plugin.hpc.clustermanager.backend.pcluster.ParallelClusterInfo.ParallelClusterStatus
import com.raldanor.plugin.hpc.common.measureTime
import com.raldanor.util.FileSystem
import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap
import org.apache.avalon.framework.logger.Logger
import java.io.File
import java.util.UUID

/**
 * Implements ParallelClusterClient by shelling out. The logger and credentials provider are the
 * only state, so calls share nothing beyond the temporary config files they write.
 */
class ParallelCluster3Cli(
        private val log: Logger,
        private val credentialsProvider: TemporaryCredentialsProvider
) : ParallelClusterClient {
    /**
     * Returns DELETED when the tool reports the cluster does not exist, null for any other
     * failure, and otherwise a status merged from the cluster and compute fleet states.
     */
    override fun clusterInfo(cluster: ParallelCluster): ParallelClusterInfo? = measureTime(log, "clusterInfo") {
        val command = describeClusterCommand(cluster.options.region, cluster.id)
        // failOnError is false because a missing cluster exits nonzero and still has to be told
        // apart from other failures. Its error JSON is read from stdout, not stderr.
        val result = execute(command, "describe-cluster", failOnError = false)
        if (result.exitValue != 0) {
            val errorResult = describeClusterResultError(result)

            // Only the substring "does not exist" in the error message counts as deleted. Any
            // other error text is logged and yields null.
            return if (errorResult.message.contains("does not exist")) {
                log.warn("Cluster ${cluster.id} is deleted")
                ParallelClusterInfo(ParallelClusterStatus.DELETED)
            } else {
                log.error("Cluster status retrieval for cluster ${cluster.id} failed with exit code ${result.exitValue}, output ${result.stdout}, error ${result.stderr}")
                null
            }
        }

        val clusterResult = describeClusterResult(result)
        // Exact, case-sensitive name match. For example, "CREATE_COMPLETE" maps to that constant,
        // and any string with no matching constant maps to UNKNOWN.
        val clusterStatus = ParallelClusterStatus.values().find { it.name == clusterResult.clusterStatus } ?: ParallelClusterStatus.UNKNOWN
        val headNode = clusterResult.headNode
        // The head node state is uppercased before matching. A missing head node or state gives
        // UNKNOWN.
        val headNodeStatus = ParallelClusterHostStatus.values().find { it.name == headNode?.state?.uppercase() } ?: ParallelClusterHostStatus.UNKNOWN
        // The compute fleet status is also uppercased, so "running" matches a RUNNING constant if
        // the enum has one.
        val computeFleetStatus = clusterResult.computeFleetStatus.uppercase().let {
            ParallelClusterHostStatus.values().find { value -> value.name == it } ?: ParallelClusterHostStatus.UNKNOWN
        }
        val cloudformationStackArn = clusterResult.cloudformationStackArn
        // Update status based on compute fleet status
        val efClusterStatus = getEfClusterStatus(clusterStatus, computeFleetStatus)

        // For create and delete progress or failure states, the head node IP and instance id are
        // left out. Other states pass them through, and they may still be null.
        return when (efClusterStatus) {
            ParallelClusterStatus.CREATE_IN_PROGRESS,
            ParallelClusterStatus.CREATE_FAILED,
            ParallelClusterStatus.DELETE_IN_PROGRESS,
            ParallelClusterStatus.DELETE_FAILED -> ParallelClusterInfo(
                    efClusterStatus,
                    headNodeStatus,
                    cloudformationStackArn = cloudformationStackArn,
                    computeFleetStatus = computeFleetStatus
            )
            else -> ParallelClusterInfo(
                    efClusterStatus,
                    headNodeStatus,
                    masterPrivateIp = headNode?.privateIpAddress,
                    masterInstanceId = headNode?.instanceId,
                    cloudformationStackArn = cloudformationStackArn,
                    computeFleetStatus = computeFleetStatus
            )
        }
    }

    /**
     * Validates by a create-cluster dry run. It returns normally only when the tool answers with
     * the exact dry-run success message; otherwise checkDryRunErrors throws.
     */
    fun validateClusterConfig(region: String, config: String) {
        val result = withConfigFile(config) {
            execute(validateClusterConfigCommand(region, it), "validate-config", failOnError = false)
        }

        // The validation errors are listed under configurationValidationErrors in the dry-run
        // output.
        checkDryRunErrors(result, "configurationValidationErrors", "Cluster config validation failed with error")
    }

    override fun createCluster(region: String, config: String, name: String) {
        measureTime(log, "createCluster") {
            // withConfigFile deletes the temporary config after the command, whether it succeeds
            // or throws.
            withConfigFile(config) { execute(createClusterCommand(region, name, it), "create", name) }
        }
    }

    override fun updateCluster(region: String, config: String, name: String) {
        measureTime(log, "updateCluster") {
            // The config file written here is not removed afterwards.
            val command = updateClusterCommand(region, name, saveConfigFile(config))
            execute(command, "update", name)
        }
    }

    /**
     * Same dry-run check as validateClusterConfig, but against the existing cluster with
     * update-cluster.
     */
    fun validateClusterUpdate(region: String, clusterName: String, config: String) {
        val command = validateClusterUpdateCommand(region, clusterName, saveConfigFile(config))
        val result = execute(command, "validate-update", failOnError = false)

        checkDryRunErrors(result,"updateValidationErrors","Cluster update validation failed with error");
    }

    /**
     * Parses stdout as a generic JSON map. Output that is not a JSON object makes the Gson call
     * fail before any check.
     */
    private fun checkDryRunErrors(result: ShellCommandResult, errorKey: String, errorPrefix: String){
        @Suppress("UNCHECKED_CAST")
        val map: Map<String, Any?> = Gson().fromJson(result.stdout, Map::class.java) as Map<String, Any?>
        val message = map["message"]
        // Only this exact message means success. Any other value, including a missing message,
        // falls through to the throw.
        if (message == "Request would have succeeded, but DryRun flag is set.") {
            return
        }

        // A null message is appended as the text "null".
        val exceptionMsgBuilder = StringBuilder().append(message)
        if(map.containsKey(errorKey)) {
            (map[errorKey] as? List<*>)?.forEach {
                // Only JSON objects, which Gson's untyped parsing returns as LinkedTreeMap,
                // contribute; other entry types are skipped. For example, message "Invalid config"
                // with errors A and B builds "Invalid config\n A\n B".
                if (it is LinkedTreeMap<*, *>) {
                    @Suppress("UNCHECKED_CAST")
                    val value = it as Map<String, Any>
                    exceptionMsgBuilder.append("\n ${value["message"]}")
                }
            }
        }
        // The update-compute-fleet hint sentence is stripped wherever it appears in the combined
        // message.
        throw Exception("$errorPrefix: $exceptionMsgBuilder".replace(" Stop the compute fleet with the pcluster update-compute-fleet command",""))
    }

    override fun deleteCluster(region: String, name: String) {
        measureTime(log, "deleteCluster") {
            val command = deleteClusterCommand(region, name)
            execute(command, "delete", name)
        }
    }

    /**
     * Stopping sets the compute fleet to STOP_REQUESTED; the cluster itself is not deleted.
     */
    override fun stopCluster(region: String, name: String) {
        measureTime(log, "stopCluster") {
            val command = stopClusterCommand(region, name)
            execute(command, "stop", name)
        }
    }

    /**
     * Starting sets the compute fleet to START_REQUESTED.
     */
    override fun startCluster(region: String, name: String) {
        measureTime(log, "startCluster") {
            val command = startClusterCommand(region, name)
            execute(command, "start", name)
        }
    }

    /**
     * Maps each cluster name to the efState of its matched status, or of UNKNOWN. With duplicate
     * names, associate keeps the last entry.
     */
    override fun clusterList(region: String): Map<String, ParallelClusterState> = measureTime(log, "clusterList") {
        val command = listClustersCommand(region)
        // Uses the default failOnError, so a failed list throws instead of returning an empty map.
        val result = execute(command, "list")
        val listClustersResult = listClustersResult(result)

        return listClustersResult.clusters.associate {
            it.clusterName to (ParallelClusterStatus.values().find { status -> status.name == it.clusterStatus }
                ?: ParallelClusterStatus.UNKNOWN).efState
        }
    }

    private fun describeClusterCommand(region: String, clusterId: String): String {
        // Region and cluster id are quoted by shellQuote so spaces or quotes stay inside one
        // argument.
        val cmd = "pcluster describe-cluster --region ${shellQuote(region)} --cluster-name ${shellQuote(clusterId)}"
        log.debug("[pcluster describe-cluster] launching command <<$cmd>>")
        return cmd
    }

    private fun describeClusterResult(result: ShellCommandResult) = result.stdout.let {
        Gson().fromJson(it, DescribeClusterResult::class.java)
    }

    private fun describeClusterResultError(result: ShellCommandResult) = result.stdout.let {
        Gson().fromJson(it, DescribeClusterResultError::class.java)
    }

    private fun validateClusterConfigCommand(region: String, configFilePath: String): String {
        // Each call uses a fresh name such as "cluster" followed by a random UUID, plus --dryrun
        // true, so no real cluster is named.
        val cmd = createClusterCommand(region, "cluster${UUID.randomUUID()}", configFilePath) + " --dryrun true"
        log.debug("[pcluster validate-config] launching command <<$cmd>>")
        return cmd
    }

    private fun createClusterCommand(region: String, name: String, configFilePath: String): String {
        // The config path is inserted unquoted, unlike region and name.
        val cmd = "pcluster create-cluster --region ${shellQuote(region)} --cluster-name ${shellQuote(name)} --cluster-configuration $configFilePath"
        log.debug("[pcluster create-cluster] launching command <<$cmd>>")
        return cmd
    }

    private fun validateClusterUpdateCommand(region: String, clusterName: String, configFilePath: String): String {
        // Dry-run form of updateClusterCommand against the named existing cluster.
        val cmd = "pcluster update-cluster --region ${shellQuote(region)} --cluster-name ${shellQuote(clusterName)} --cluster-configuration $configFilePath --dryrun true"
        log.debug("[pcluster validate-update= launching command <<$cmd>>")
        return cmd
    }

    private fun updateClusterCommand(region: String, name: String, configFilePath: String): String {
        val cmd = "pcluster update-cluster --region ${shellQuote(region)} --cluster-name ${shellQuote(name)} --cluster-configuration $configFilePath"
        log.debug("[pcluster update-cluster] launching command <<$cmd>>")
        return cmd
    }

    private fun deleteClusterCommand(region: String, name: String): String {
        val cmd = "pcluster delete-cluster --region ${shellQuote(region)} --cluster-name ${shellQuote(name)}"
        log.debug("[pcluster delete-cluster] launching command <<$cmd>>")
        return cmd
    }

    private fun stopClusterCommand(region: String, name: String): String {
        // Same tool subcommand as startClusterCommand; only the requested status differs.
        val cmd = "pcluster update-compute-fleet --region ${shellQuote(region)} --cluster-name ${shellQuote(name)} --status STOP_REQUESTED"
        log.debug("[pcluster stop] launching command <<$cmd>>")
        return cmd
    }

    private fun startClusterCommand(region: String, name: String): String {
        val cmd = "pcluster update-compute-fleet --region ${shellQuote(region)} --cluster-name ${shellQuote(name)} --status START_REQUESTED"
        log.debug("[pcluster start] launching command <<$cmd>>")
        return cmd
    }

    private fun listClustersCommand(region: String): String {
        val command = "pcluster list-clusters --region ${shellQuote(region)}"
        log.debug("[pcluster list] launching command <<$command>>")
        return command
    }

    // Wraps a value in single quotes so bash passes it as one literal argument
    private fun shellQuote(value: String) = "'" + value.replace("'", "'\\''") + "'"

    /**
     * Computes EF cluster status from parallel cluster status and compute fleet status
     */
    private fun getEfClusterStatus(clusterStatus: ParallelClusterStatus, computeFleetStatus: ParallelClusterHostStatus) =
            if (clusterStatus == ParallelClusterStatus.CREATE_COMPLETE || clusterStatus == ParallelClusterStatus.UPDATE_COMPLETE) {
                // The fleet state overrides only CREATE_COMPLETE or UPDATE_COMPLETE. For example,
                // UPDATE_COMPLETE with STOPPING gives STOP_IN_PROGRESS, while CREATE_FAILED is
                // returned unchanged whatever the fleet reports.
                when (computeFleetStatus) {
                    ParallelClusterHostStatus.STOP_REQUESTED,
                    ParallelClusterHostStatus.STOPPING -> {
                        ParallelClusterStatus.STOP_IN_PROGRESS
                    }
                    ParallelClusterHostStatus.STOPPED -> {
                        ParallelClusterStatus.STOPPED
                    }
                    ParallelClusterHostStatus.START_REQUESTED,
                    ParallelClusterHostStatus.STARTING -> {
                        ParallelClusterStatus.START_IN_PROGRESS
                    }
                    else -> {
                        // Other fleet states, such as UNKNOWN, keep the completed cluster status.
                        clusterStatus
                    }
                }
            } else {
                clusterStatus
            }

    private fun listClustersResult(result: ShellCommandResult) = result.stdout.let {
        Gson().fromJson(it, ListClustersResult::class.java)
    }

    /**
     * Writes the config text to a new random path and returns that path. The file is left in place
     * unless the caller deletes it.
     */
    private fun saveConfigFile(config: String): String {
        val configPath = configFilePath()
        fileSystem().writeText(configPath, config)
        return configPath
    }

    /**
     * Runs block with the path of a saved copy of config, and deletes the copy afterwards.
     */
    private fun <T> withConfigFile(config: String, block: (String) -> T): T {
        // The file is saved before the try, so a failed write propagates without attempting a
        // delete.
        val configFilePath = saveConfigFile(config)
        try {
            return block(configFilePath)
        } finally {
            // Runs on both return and exception. The boolean result of delete is ignored, so a
            // failed delete is silent.
            File(configFilePath).delete()
        }
    }

    /**
     * Yields a path like "/tmp/templates/<uuid>" when TMPDIR is unset. Each call gives a distinct
     * name.
     */
    private fun configFilePath() = "${System.getenv("TMPDIR") ?: "/tmp"}/templates/${UUID.randomUUID()}"

    /**
     * Runs the command through bash with the credentials map. With failOnError false, the result
     * is returned whatever the exit code.
     */
    private fun execute(command: String, cmdAlias: String, clusterName: String = "", failOnError: Boolean = true): ShellCommandResult = shellCommand().execBash(credentialsProvider.credentialsMap(), command).also {
        if (it.exitValue != 0 && failOnError) {
            log.error("Clusters $cmdAlias failed with exit code ${it.exitValue}, output ${it.stdout}, error ${it.stderr}")
            // A blank clusterName leaves the cluster suffix out of the exception message.
            val clusterNameMessage = if (clusterName.isNotBlank()) " for cluster $clusterName" else ""
            throw Exception("Clusters $cmdAlias failed$clusterNameMessage")
        }
        // Reached for successes and for tolerated failures, which are logged at debug level only.
        log.debug("[pcluster $cmdAlias] output ${it.stdout}, exit code ${it.exitValue}, error ${it.stderr}")
    }

    /**
     * Returns the FileSystem object, so file writes go through this one accessor.
     */
    private fun fileSystem(): FileSystem = FileSystem

    /**
     * Returns the ShellCommand object that execute uses for every call.
     */
    private fun shellCommand(): ShellCommand = ShellCommand
}
