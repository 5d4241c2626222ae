/*
 * Runs shell commands on a single EC2 instance through AWS Systems Manager and returns their
 * standard output. runCommand times and logs a call to runCommand2. That method sends the commands
 * with sendCommand, waits for the invocation with the SDK waiter, and turns the final invocation
 * into a CommandResult whose success flag decides between returning stdout and throwing. Every SDK
 * call builds its own SsmClient with fresh temporary credentials and closes it afterwards, so
 * calls share no client or session state. getCommandResult can also be called on its own to poll
 * an invocation by id.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.ssm

import com.raldanor.plugin.hpc.clustermanager.backend.ShellCommand
import com.raldanor.plugin.hpc.clustermanager.backend.aws.TemporaryCredentialsProvider
import com.raldanor.plugin.hpc.common.api.PluginContainer
import java.io.InputStream
import java.time.Duration
import java.util.stream.Collectors
import org.apache.avalon.framework.logger.Logger
import software.amazon.awssdk.core.retry.backoff.FixedDelayBackoffStrategy
import software.amazon.awssdk.core.waiters.WaiterOverrideConfiguration
import software.amazon.awssdk.http.SdkHttpFullResponse
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.ssm.SsmClient
import software.amazon.awssdk.services.ssm.model.Command
import software.amazon.awssdk.services.ssm.model.CommandInvocationStatus
import software.amazon.awssdk.services.ssm.model.GetCommandInvocationRequest
import software.amazon.awssdk.services.ssm.model.GetCommandInvocationResponse
import software.amazon.awssdk.services.ssm.model.SendCommandRequest
import software.amazon.awssdk.services.ssm.model.StartSessionRequest

class SsmBackend(
    private val container: PluginContainer,
    private val connectionParams: SsmConnectionParams
) {

    /**
     * A new client with a new credentials provider is built per call; every caller wraps it in use
     * so it is closed when that single request finishes.
     */
    private fun client(): SsmClient {
        return SsmClient.builder()
            .credentialsProvider(credentialsProvider())
            .region(Region.of(connectionParams.region))
            .build()
    }

    /**
     * Public entry point: the elapsed milliseconds are logged at debug level with SUCCESS or
     * FAILURE, and any exception from runCommand2 is rethrown as is, so callers see exactly what
     * runCommand2 raised.
     */
    fun runCommand(vararg commands: String): String {
        val log = log()
        val start = System.currentTimeMillis()
        try {
            val result = runCommand2(*commands)
            log.debug("MONITORING: runCommand executed in ${System.currentTimeMillis() - start} msec with outcome SUCCESS")
            return result
        } catch (ex: Exception) {
            log.debug("MONITORING: runCommand executed in ${System.currentTimeMillis() - start} msec with outcome FAILURE, exception ${ex::class} and error message ${ex.message}")
            throw ex
        }
    }

    // Not used: instead of creating an SSM session, "send-command" and "get-command-invocation" are used
    private fun runCommand0(vararg commands: String): String {
        val client = client()
        val res = client.use {
            it.startSession(StartSessionRequest.builder()
                .documentName("AWS-StartNonInteractiveCommand")
                .target(connectionParams.instanceId)
                .parameters(mapOf("commands" to commands.toList()))
                .build()
            )
        }
        val sdkRes = res.sdkHttpResponse() as SdkHttpFullResponse
        return if (sdkRes.isSuccessful) {
            val inputStream = sdkRes.content().get() as InputStream
            inputStream.bufferedReader().lines()
                .collect(Collectors.joining(","))

        } else {
            throw RuntimeException()
        }
    }

    /**
     * The Command returned by sendCommand only supplies the id to wait on. Failures surface in
     * four ways: an exception held by the waiter, a final status other than SUCCESS, a waiter
     * outcome with no response, or a waiter failure state turned into CommandFailureException
     * below.
     */
    private fun runCommand2(vararg commands: String): String {
        val command = sendCommand(*commands)
        val commandId = command.commandId()

        try {
            val waiterResponse = client().use {
                // The override only sets a fixed 500 ms delay between polls of the invocation
                // status.
                it.waiter().waitUntilCommandExecuted({
                    it.instanceId(connectionParams.instanceId)
                    it.commandId(commandId)
                },
                    { o: WaiterOverrideConfiguration.Builder -> o
                        .backoffStrategy(FixedDelayBackoffStrategy.create(Duration.ofMillis(500)))
                        })
            }

            // The matched outcome carries either an exception or a response; the exception is
            // checked first so it is logged with the command id before being thrown.
            waiterResponse.matched()
                .exception()
                .ifPresent {
                    throw it.also {
                        log().error("runCommand2 with commandId $commandId failed", it)
                    }
                }

            // Any final status other than SUCCESS gives success false, and the invocation's stderr
            // text becomes the message of the thrown Exception.
            return waiterResponse.matched()
                .response()
                .map { it.parseCommandInvocationResponse() }
                .map { res ->
                    if (res.success) {
                        res.output
                    } else {
                        log().error("runCommand2 with commandId $commandId failed with error ${res.error}")
                        throw Exception(res.error)
                    }
                }.orElseThrow {
                    Exception("runCommand2 with commandId $commandId failed, no response found")
                }
        } catch (e: Exception) {
            // Only a waiter failure-state transition is recognized, by its message (with or without
            // the acceptor's matcher, as SDK versions word it); any other exception is rethrown
            // unchanged. In that case the invocation is queried once more so the
            // CommandFailureException carries its stdout and stderr.
            if (e.message != null && e.message!!.startsWith("A waiter acceptor") && e.message!!.endsWith("transitioned the waiter to failure state")) {
                // This extra query can itself throw InProgressException or the unknown-status
                // RuntimeException, which would then propagate instead of CommandFailureException.
                val cc = getCommandResult(commandId)
                log().error("Command with id $commandId failed with: ${cc.output} ${cc.error}")
                throw CommandFailureException(cc.output, cc.error, e)
            } else throw e
        }
    }

    // Not used: runs the command through the AWS CLI instead of the AWS SDK
    private fun runCommand1(vararg commands: String): String {
        val credentialsProvider = credentialsProvider()

        // Exactly one command is accepted because it is inserted into a single quoted command
        // parameter of the CLI call.
        require(commands.size == 1) { "command size must be 1" }
        val commandToLaunch = commands.single()
        val result = shellCommand().execBash(credentialsProvider.credentialsMap(), """
                   |unbuffer aws ssm start-session --target "${connectionParams.instanceId}" \
                   |--document-name AWS-StartNonInteractiveCommand --parameters 'command="${commandToLaunch}"' \
                   |--region ${connectionParams.region}""".trimMargin())

        if (result.exitValue.equals(0)) {
            // Keep only the lines between the session start and session exit markers
            return result.stdout.lines().slice(result.stdout.lines().indexOfFirst { it.startsWith("Starting session with SessionId: ") } + 1 until
                result.stdout.lines().indexOfLast { it.startsWith("Exiting session with sessionId: ") }).joinToString("\n")
        } else {

            throw Exception(
                """
                |SSM command failed
                |*** Stdout: ${result.stdout}
                |*** Stderr: ${result.stderr}
            """.trimMargin()
            )

        }
    }

    /**
     * ShellCommand is used as an object value, so the same instance is returned each time.
     */
    private fun shellCommand(): ShellCommand {
        return ShellCommand
    }

    /**
     * All commands travel as the one commands parameter list of the AWS-RunShellScript document,
     * targeted at the configured instance only. The returned Command carries the id that the
     * waiter and getCommandResult need.
     */
    fun sendCommand(vararg commands: String): Command {
        val client = client()
        val commandId = client.use {
            it.sendCommand(
                SendCommandRequest.builder()
                    .documentName("AWS-RunShellScript")
                    .instanceIds(connectionParams.instanceId)
                    .parameters(mapOf("commands" to commands.toList()))
                    .build()
            ).command()
        }
        log().debug("[SSM] Command [${commandId.commandId()}] sent")
        return commandId
    }

    /**
     * Makes a single query with no waiting; while the status is DELAYED, PENDING or IN_PROGRESS it
     * throws InProgressException, so callers poll by catching it and retrying.
     */
    @Throws(InProgressException::class)
    fun getCommandResult(commandId: String): CommandResult {
        val client = client()
        val commandInvocationResponse = client.use {
            it.getCommandInvocation(
                GetCommandInvocationRequest.builder()
                    .instanceId(connectionParams.instanceId)
                    .commandId(commandId)
                    .build()
            )
        }

        return commandInvocationResponse.parseCommandInvocationResponse()
    }
    /**
     * success is true only for the SUCCESS status; output and error hold the invocation's stdout
     * and stderr content.
     */
    data class CommandResult(val success: Boolean, val output: String, val error: String)

    private fun GetCommandInvocationResponse.parseCommandInvocationResponse(): CommandResult {
        /**
         * finalStatus returns a nullable Boolean, so this when has three outcomes. For example,
         * CANCELLING counts as final and yields a result with success false, while PENDING throws
         * InProgressException.
         */
        return when (finalStatus(this.status())) {
            true -> CommandResult(
                this.status() == CommandInvocationStatus.SUCCESS,
                this.standardOutputContent(),
                this.standardErrorContent())
            false -> throw InProgressException()
            else -> throw RuntimeException("SsmBackend.getCommandResult(): Unknown status ${this.statusAsString()}")
        }
    }

    // true for final statuses, false for statuses still in progress, null for unknown ones
    private fun finalStatus(status: CommandInvocationStatus): Boolean? =
        when (status) {
            in listOf(CommandInvocationStatus.SUCCESS, CommandInvocationStatus.CANCELLED, CommandInvocationStatus.CANCELLING, CommandInvocationStatus.TIMED_OUT, CommandInvocationStatus.FAILED) -> true
            in listOf(CommandInvocationStatus.DELAYED, CommandInvocationStatus.PENDING, CommandInvocationStatus.IN_PROGRESS) -> false
            else -> null
        }


    /**
     * Built from the connection params' profile name, region and SSM role ARN each time a client
     * or CLI call needs credentials.
     */
    private fun credentialsProvider(): TemporaryCredentialsProvider {
        return TemporaryCredentialsProvider(container, connectionParams.profileName, connectionParams.region, connectionParams.ssmRoleArn)
    }

    /**
     * The logger is fetched from the plugin container on every call rather than being stored in a
     * field.
     */
    private fun log(): Logger {
        return container.log()
    }

}
