/*
 * Runs the ParallelCluster 2 command line tool through bash and turns its text output into cluster
 * information for the plugin. Every command is built as a string with each argument shell-quoted,
 * then run with the map from credentialsMap(). Text output is parsed into status and list objects.
 * For a cluster past CREATE_IN_PROGRESS, clusterInfo also needs the main node's instance id, taken
 * from the cluster options or looked up through EC2 tag filters. Create writes its config to a
 * temporary file that is removed once the command finishes, and update, stop and start throw
 * NotImplementedError.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.plugin.hpc.clustermanager.backend.ShellCommand
import com.raldanor.plugin.hpc.clustermanager.backend.ShellCommandResult
import com.raldanor.plugin.hpc.clustermanager.backend.aws.TemporaryCredentialsProvider
import com.raldanor.util.FileSystem

import java.io.File
import java.util.UUID

import org.apache.avalon.framework.logger.Logger

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.ec2.Ec2Client
import software.amazon.awssdk.services.ec2.model.DescribeInstancesRequest
import software.amazon.awssdk.services.ec2.model.Filter

/**
 * Client for clusters managed through the ParallelCluster 2 command line tool.
 */
class ParallelCluster2Cli(
    private val log: Logger,
    private val credentialsProvider: TemporaryCredentialsProvider
) : ParallelClusterClient {

    /**
     * A zero exit code is parsed into status fields. A non-zero exit whose stderr ends with "does
     * not exist" is reported as DELETED, and any other failure is logged and returns null. The
     * result is also null when a finished cluster's main node cannot be resolved.
     */
    override fun clusterInfo(cluster: ParallelCluster): ParallelClusterInfo? =
        shellCommand().execBash(credentialsProvider.credentialsMap(), "pcluster status ${shellQuote(cluster.id)} --region ${shellQuote(cluster.options.region)} -nw").let { result ->
            when (result.exitValue) {
                0 -> parallelClusterStatusResult(result).let {
                    // While the cluster is still being created, no EC2 lookup is made, so user,
                    // private IP and instance id stay unset.
                    if (it.clusterStatus == ParallelClusterInfo.ParallelClusterStatus.CREATE_IN_PROGRESS)
                        ParallelClusterInfo(it.clusterStatus, it.masterServerStatus, computeFleetStatus = it.computeFleetStatus)
                    else mainNode(cluster)?.let { node ->
                        ParallelClusterInfo(it.clusterStatus, it.masterServerStatus, it.clusterUser, it.masterPrivateIp, masterInstanceId = node.instanceId, computeFleetStatus = it.computeFleetStatus)
                    }
                }
                else -> {
                    // Trimming drops the trailing newline so the suffix match works on raw stderr.
                    if (result.stderr.trim().endsWith("does not exist")) {
                        log.warn("Cluster ${cluster.id} is deleted")
                        ParallelClusterInfo(ParallelClusterInfo.ParallelClusterStatus.DELETED)
                    } else {
                        log.error("Cluster status retrieval for cluster ${cluster.id} failed with exit code ${result.exitValue}, output ${result.stdout}, error ${result.stderr}")
                        null
                    }
                }
            }
        }

    /**
     * Resolves the main node's instance id: one preset in the cluster options is used directly,
     * otherwise EC2 is queried for an instance tagged with this cluster's name and the node type
     * Master.
     */
    private fun mainNode(cluster: ParallelCluster): MainNode? {
        return if (cluster.options.instanceId == null) {
            log.debug("Retrieving EC2 information for cluster ${cluster.id}")
            // The provider must also implement AwsCredentialsProvider, or this cast throws
            // ClassCastException.
            val credentialsProvider = credentialsProvider as AwsCredentialsProvider
            // A new client is built for each lookup, and use closes it once describeInstances
            // returns.
            val result = ec2Client(credentialsProvider, cluster.options.region).use { ec2 ->
                ec2.describeInstances(
                    DescribeInstancesRequest.builder().filters(
                        Filter.builder().name("tag:ClusterName").values(cluster.id).build(),
                        Filter.builder().name("tag:aws-parallelcluster-node-type").values("Master").build()
                    ).build()
                )
            }
            // Only the first instance of the first reservation is used. No match logs an error and
            // yields null, which makes clusterInfo return null too.
            result.reservations().firstOrNull()?.instances()?.firstOrNull()?.let { i -> MainNode(i.instanceId()) }
                ?: run {
                    log.error("clusterInfo(${cluster.id}: EC2 returned unexpected result, returning null and retrying")
                    null
                }
        } else {
            MainNode(cluster.options.instanceId)
        }
    }

    /**
     * The finally block removes the temporary config file whether or not the create command
     * throws. The Boolean returned by delete is ignored.
     */
    override fun createCluster(region: String, config: String, name: String) {
        val configFilePath = saveConfigFile(config)
        try {
            execute(clusterCreateCommand(region, name, configFilePath), "create")
        } finally {
            File(configFilePath).delete()
        }
    }

    override fun updateCluster(region: String, config: String, name: String) {
        throw NotImplementedError("pcluster update not implemented")
    }

    override fun deleteCluster(region: String, name: String) {
        execute(clusterDeleteCommand(region, name), "delete")
    }

    override fun stopCluster(region: String, name: String) {
        throw NotImplementedError("pcluster stop not implemented")
    }

    override fun startCluster(region: String, name: String) {
        throw NotImplementedError("pcluster start not implemented")
    }

    override fun clusterList(region: String): Map<String, ParallelClusterState> =
        shellCommand().execBash(credentialsProvider.credentialsMap(), listClustersCommand(region)).let { result ->
            when (result.exitValue) {
                // Each parsed status is converted through efState before it is returned.
                0 -> clusterListResult(result).mapValues { it.value.efState }
                else -> {
                    log.error("Cluster list retrieval failed with exit code ${result.exitValue}, output ${result.stdout}, error ${result.stderr}")
                    throw Exception("List clusters failed")
                }
            }
        }

    data class MainNode(val instanceId: String)

    /**
     * Any non-zero exit becomes an exception carrying stdout and stderr. On success, stdout is
     * only logged at debug level.
     */
    private fun execute(command: String, alias: String) {
        val result = shellCommand().execBash(credentialsProvider.credentialsMap(), command)
        if (result.exitValue != 0) throw Exception("Cluster $alias failed with exit code ${result.exitValue}, output ${result.stdout}, error ${result.stderr}")
        log.debug("[pcluster $alias] output ${result.stdout}")
    }

    private fun saveConfigFile(config: String): String =
        configFilePath().also { fileSystem().writeText(it, config) }

    /**
     * A random UUID per call keeps concurrent creates from writing to the same config file.
     */
    private fun configFilePath(): String = "/tmp/templates/${UUID.randomUUID()}"

    private fun fileSystem() = FileSystem

    fun clusterCreateCommand(region: String, name: String, configFilePath: String): String {
        // Both values are always null, so the command gets extra spaces. For example, region
        // us-east-1 and name c1 give "pcluster create -c '/tmp/templates/<uuid>' -r 'us-east-1'
        // -nw   'c1'".
        val tags: String? = null
        val parameters: String? = null
        val command = "pcluster create -c ${shellQuote(configFilePath)} -r ${shellQuote(region)} -nw " +
                (tags ?: "") + " " +
                (parameters ?: "") + " " +
                shellQuote(name)
        log.debug("[PCLUSTER] [CREATE] launching command <<$command>>")
        return command
    }

    fun clusterDeleteCommand(region: String, name: String): String {
        val command = "pcluster delete -r ${shellQuote(region)} -nw ${shellQuote(name)}"
        log.debug("[PCLUSTER] [DELETE] launching command <<$command>>")
        return command
    }

    private fun listClustersCommand(region: String): String {
        val command = "pcluster list -r ${shellQuote(region)}"
        log.debug("[PCLUSTER] [LIST] launching command <<$command>>")
        return command
    }

    /**
     * Wraps the value in single quotes and replaces each embedded quote with '"'"', which closes
     * the quoting, adds a double-quoted quote, then reopens it. For example, a'b becomes
     * 'a'"'"'b'.
     */
    private fun shellQuote(value: String): String = "'" + value.replace("'", "'\"'\"'") + "'"

    class ParallelClusterStatusResult(output: String) {
        val clusterStatus: ParallelClusterInfo.ParallelClusterStatus
        val clusterUser: String?
        val computeFleetStatus: ParallelClusterInfo.ParallelClusterHostStatus
        val masterServerStatus: ParallelClusterInfo.ParallelClusterHostStatus
        val masterPrivateIp: String?

        init {
            val map = output.lines().associate {
                it.split(":", limit = 2).let {
                    val k = it[0].trim()
                    val v = if (it.count() > 1) it[1].trim() else null
                    k to v
                }
            }

            // Enum values are matched by exact name. A missing key or an unrecognised value falls
            // back to UNKNOWN, and the same rule applies to the fleet and cluster status below.
            masterServerStatus =
                ParallelClusterInfo.ParallelClusterHostStatus.values().find { it.name == map["MasterServer"] } ?: ParallelClusterInfo.ParallelClusterHostStatus.UNKNOWN
            masterPrivateIp = map["MasterPrivateIP"]
            clusterUser = map["ClusterUser"]
            computeFleetStatus =
                ParallelClusterInfo.ParallelClusterHostStatus.values().find { it.name == map["ComputeFleetStatus"] } ?: ParallelClusterInfo.ParallelClusterHostStatus.UNKNOWN
            clusterStatus = ParallelClusterInfo.ParallelClusterStatus.values().find { it.name == map["Status"] } ?: ParallelClusterInfo.ParallelClusterStatus.UNKNOWN
        }
    }

    private fun parallelClusterStatusResult(result: ShellCommandResult): ParallelClusterStatusResult = ParallelClusterStatusResult(result.stdout)

    class ListClustersResult(output: String) {
        val clusters: Map<String, ParallelClusterInfo.ParallelClusterStatus>

        init {
            // Each non-blank line is split on runs of whitespace: the first token is the cluster
            // name, the second its status, and any further tokens are ignored. For example,
            // "mycluster  CREATE_COMPLETE  extra" gives mycluster to CREATE_COMPLETE, and a
            // repeated name keeps its last line.
            output.lines()
                .map { it.trim() }
                .filterNot { it.isBlank() }
                .associate { string -> string.split("\\s+".toRegex()).let { it[0].trim() to it[1].trim() } }
                .mapValues {
                    ParallelClusterInfo.ParallelClusterStatus.values().find { stat -> stat.name == it.value } ?: ParallelClusterInfo.ParallelClusterStatus.UNKNOWN
                }
                .let {
                    clusters = it
                }
        }
    }

    private fun clusterListResult(result: ShellCommandResult): Map<String, ParallelClusterInfo.ParallelClusterStatus> = ListClustersResult(result.stdout).clusters

    private fun shellCommand() = ShellCommand

    /**
     * The region string is passed to Region.of as given, and the credentials come from the same
     * provider used for the shell commands.
     */
    private fun ec2Client(credentialsProvider: AwsCredentialsProvider, region: String): Ec2Client =
        Ec2Client.builder()
            .credentialsProvider(credentialsProvider)
            .region(Region.of(region))
            .build()

}
