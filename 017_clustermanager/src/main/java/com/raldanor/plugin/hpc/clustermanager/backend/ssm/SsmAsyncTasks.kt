/*
 * Sends shell commands through the SSM backend, records each one in storage as a command log, and
 * later polls the cluster's running commands to store their outcome and output. Commands launched
 * with S3 fallback are first wrapped by RemoteCommand's fallback and credential helpers, and their
 * log entry is flagged. When check sees that flag, it parses stdout through RemoteCommand using an
 * S3 backend built from the cluster's stored connection parameters. check can only see what
 * launchInternal has stored.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.ssm

import com.raldanor.plugin.hpc.clustermanager.backend.aws.RemoteCommand
import com.raldanor.plugin.hpc.clustermanager.backend.pcluster.ParallelCluster
import com.raldanor.plugin.hpc.clustermanager.backend.pcluster.S3SessionPoliciesProvider
import com.raldanor.plugin.hpc.clustermanager.backend.s3.S3Backend
import com.raldanor.plugin.hpc.common.pmap
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.model.Entity
import com.raldanor.plugin.hpc.common.model.SsmCommandData
import com.raldanor.plugin.hpc.common.model.SsmCommandData.SsmOutcome

import java.util.UUID

class SsmAsyncTasks(
    val container: PluginContainer,
    val clusterId: String,
    val ssmBackend: SsmBackend
) {
    fun launch(entity: Entity, entityId: String, operation: String, command: String) {
        // With no fallback, check stores the raw stdout as the output.
        launchInternal(entity, entityId, operation, command, s3Fallback = false)
    }

    @Suppress("LongParameterList")
    fun launchWithS3Fallback(
        entity: Entity,
        entityId: String,
        operation: String,
        command: String,
        s3BucketArn: String,
        s3RoleArn: String,
        maxLength: Int
    ) {
        launchInternal(
                entity,
                entityId,
                operation,
                commandsWithS3Fallback(command, s3BucketArn, s3RoleArn, maxLength).joinToString(";"),
                s3Fallback = true
        )
    }

    private fun launchInternal(
        entity: Entity,
        entityId: String,
        operation: String,
        command: String,
        s3Fallback: Boolean
    ) {
        val cmd = ssmBackend.sendCommand(command)
        // Logging happens only after sendCommand returns, so a throwing send leaves nothing for
        // check to poll.
        container.storage().addSsmCommandLog(
                SsmCommandData(entity, entityId, operation, clusterId, cmd.commandId(), command, s3Fallback)
        )
    }

     /**
      * The inner fallback commands are joined with ";" and then passed as one script, run with the
      * given role and session policy. Each call gets a fresh key of the form "ssm/output_<uuid>",
      * so outputs do not overwrite each other.
      */
     fun commandsWithS3Fallback(command: String, s3BucketArn: String, s3RoleArn: String, maxLength: Int): List<String> {
        val rmtCmd = remoteCommand()
        return rmtCmd.runScriptWithCredentials(
                rmtCmd.fallbackOutputToS3(
                        command,
                        bucketArn = s3BucketArn,
                        key = "ssm/output_${randomUuid()}",
                        maxLength = maxLength
                ).joinToString(";"),
                roleArn = s3RoleArn,
                policy = s3PoliciesProvider().createS3PutObjectSessionPolicy(s3BucketArn, "ssm")
        )
    }

    private fun randomUuid() = UUID.randomUUID().toString()

    private fun remoteCommand() = RemoteCommand(container.log())

    private fun s3PoliciesProvider() = S3SessionPoliciesProvider()

    /**
     * Looks up the cluster in storage on each call.
     */
    private fun s3Backend() = S3Backend(container, parallelCluster(clusterId).s3ConnectionParameters())

    private fun parallelCluster(clusterId: String) = with(container) {
        ParallelCluster(storage().findCluster(clusterId))
    }

    /**
     * Handles every running command of this cluster in parallel through pmap, and the collected
     * results are discarded. Each command has its own try, so one failure does not stop the
     * others.
     */
    suspend fun check() {
        with(container) {
            storage().listRunningSsmCommands(clusterId).pmap { cmd ->
                try {
                    val result = try {
                        ssmBackend.getCommandResult(cmd.commandId)
                    } catch (e: InProgressException) {
                        log().debug("SSM command ${cmd.commandId} is still RUNNING")
                        null
                    }
                    result?.also { (success, stdout, stderr) ->
                        var ssmOutcome = if (success) SsmOutcome.SUCCESS else SsmOutcome.ERROR
                        // Outcomes work as follows. On success without fallback the output is
                        // stdout, and on success with fallback it is the parsed output. If parsing
                        // fails, the outcome is ERROR and the exception message is stored. On
                        // failure the output is "stderr - stdout".
                        val ssmOutput = if (success) {
                            if (cmd.s3Fallback) {
                                try {
                                    remoteCommand().parseOutputWithFallbackToS3(stdout, s3Backend = s3Backend())
                                } catch (e: Exception) {
                                    log().error(
                                            "Error parsing output with s3 fallback for ${cmd.entity} " +
                                                    "with id ${cmd.entityId} and operation ${cmd.operation}", e
                                    )
                                    ssmOutcome = SsmOutcome.ERROR
                                    e.message
                                }
                            } else {
                                stdout
                            }
                        } else {
                            "$stderr - $stdout"
                        }

                        storage().updateSsmCommandOutcome(
                                cmd.entity,
                                cmd.entityId,
                                cmd.operation,
                                ssmOutcome,
                                ssmOutput ?: ""
                        )
                    }
                } catch (e: Exception) {
                    // Any other failure, such as in fetching the result or updating storage, is
                    // logged and the stored command is left unchanged.
                    log().error("SSM command result parsing failed for SSM command ${cmd.commandId}", e)
                    null
                }
            }
        }
    }
}
