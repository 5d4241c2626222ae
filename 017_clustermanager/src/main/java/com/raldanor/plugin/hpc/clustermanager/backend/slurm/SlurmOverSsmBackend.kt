/*
 * Runs Slurm operations on a cluster by sending shell commands through SSM, and turns their text
 * output into application, job, host and queue data. Submission and job refresh are asynchronous.
 * submit and refreshJobs launch a command through SsmAsyncTasks under an entity, id and operation
 * key. checkSubmission and the next refreshJobs call then load the command log stored under that
 * same key and act on its outcome. All other operations run synchronously through
 * SsmBackend.runCommand and hand the output to a parser. Backends, parsers and helpers are built
 * fresh on each call, so the only state kept between calls is the container and the connection
 * params.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.slurm

import com.raldanor.plugin.hpc.clustermanager.backend.pcluster.ParallelCluster
import com.raldanor.plugin.hpc.clustermanager.backend.pcluster.RemoteApplication
import com.raldanor.plugin.hpc.clustermanager.backend.ssm.CommandFailureException
import com.raldanor.plugin.hpc.clustermanager.backend.ssm.SsmAsyncTasks
import com.raldanor.plugin.hpc.clustermanager.backend.ssm.SsmBackend
import com.raldanor.plugin.hpc.clustermanager.backend.ssm.SsmConnectionParams
import com.raldanor.plugin.hpc.common.HpcConfigOptions.HpcIntConfigOptions.HPCC_SSM_OUTPUT_MAX_LENGTH
import com.raldanor.plugin.hpc.common.HpcConfigOptions.HpcStringConfigOptions.HPCC_SLURM_BIN_PATH
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.ApplicationState
import com.raldanor.plugin.hpc.common.model.Entity
import com.raldanor.plugin.hpc.common.model.HostData
import com.raldanor.plugin.hpc.common.model.QueueData
import com.raldanor.plugin.hpc.common.model.SsmCommandData
import com.raldanor.plugin.hpc.common.model.SsmCommandData.SsmOutcome
import com.raldanor.plugin.hpc.common.model.SubmittedJobData

import org.apache.avalon.framework.logger.Logger

class SlurmOverSsmBackend(private val container: PluginContainer, private val connectionParams: SsmConnectionParams) : SlurmBackend {

    private fun slurmCommands(): SlurmCommands = SlurmCommands
    private val log = container.log()

    /**
     * Builds a line that runs the script as the given user through a login shell, with both values
     * quoted. For example, user bob and path /s.sh give sudo su - 'bob' '/s.sh' followed by a
     * trailing space.
     */
    private fun runAsUser(user: String, scriptPath: String) = """sudo su - ${shellQuote(user)} ${shellQuote(scriptPath)} """

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' (close the quote,
     * add an escaped quote, reopen). For example, o'k becomes 'o'\''k', so the shell receives it
     * as one literal word.
     */
    private fun shellQuote(value: String) = "'" + value.replace("'", "'\\''") + "'"

    override fun submit(application: ApplicationData) {
        val remoteApp = remoteApplication(application)
        // The SUBMIT command is launched only when this state update returns true; otherwise the
        // call does nothing.
        if (container.applicationManager().updateApplicationState(application, ApplicationState.SUBMITTING, listOf(ApplicationState.WAITING_FOR_SUBMISSION))) {
            val error = "Submission failed for application ${application.id}"
            try {
                ssmAsyncTasks(application.clusterId).launch(
                    Entity.APPLICATION, application.id, "SUBMIT",
                    runAsUser(application.remoteUser, remoteApp.remoteSubmitJobScriptPath())
                )
            } catch (ex: Exception) {
                // If the launch itself throws, the application is moved to ERROR here, because
                // checkSubmission would later find no command log for it.
                log.error(error, ex)
                container.applicationManager().updateApplicationState(application, ApplicationState.ERROR)
            }
            log.debug("[SSM] Submit command sent for application ${application.id}")
        }
    }

    override fun checkSubmission(application: ApplicationData) {
        // Reads the log stored under the same APPLICATION, id and SUBMIT key that submit launched
        // with.
        val commandLog = container.storage().loadSsmCommandLog(Entity.APPLICATION, application.id, "SUBMIT")
        if (commandLog != null) {
            when (commandLog.outcome) {
                SsmOutcome.SUCCESS -> {
                    // A successful command with no stored message throws IllegalArgumentException
                    // here, before any job id is parsed.
                    val output = requireNotNull(commandLog.message) { "no message stored for successful SSM command ${commandLog.commandId}" }
                    val jobId = jobId(log, output)
                    log.debug("Job id $jobId submitted for application ${application.id}")
                    val registered = container.applicationManager().registerJobSubmission(application, jobId)
                    // If the manager does not register the job, the job Slurm just accepted is
                    // killed, so no job runs without being tracked.
                    if (!registered) {
                        jobKill(listOf(jobId))
                    }
                }
                SsmOutcome.ERROR -> {
                    log.error("Application submission failed for application ${application.id} with error ${commandLog.message}")
                    container.applicationManager().updateApplicationState(application, ApplicationState.ERROR)
                }
                // The log is left in place, so a later checkSubmission call reads it again.
                SsmOutcome.RUNNING -> {/* do nothing */}
            }
        } else {
            // A missing log is treated as a failed submission rather than as still pending.
            log.error("SUBMIT command log not found for application ${application.id}")
            container.applicationManager().updateApplicationState(application, ApplicationState.ERROR)
        }
    }

    override suspend fun refreshJobs(clusterId: String) {
        val operation = "REFRESH_JOBS"
        val cluster = parallelCluster(clusterId)
        val commandLog = container.storage().loadSsmCommandLog(Entity.CLUSTER, clusterId, operation)
        if (commandLog != null) {
            log.debug("refreshJobs: found command ${commandLog.commandId} with outcome ${commandLog.outcome}")
            // a still running command is left alone; finished ones are consumed and a new one is launched
            val done = when (commandLog.outcome) {
                // done set to true returns early, so at most one refresh command per cluster is in
                // flight.
                SsmOutcome.RUNNING -> true
                SsmOutcome.ERROR -> {
                    log.error("Job info retrieval for cluster $clusterId failed: ${commandLog.message}")
                    deleteSsmCommandLog(commandLog)
                    false
                }
                SsmOutcome.SUCCESS -> {
                    try {
                        // A null message throws here; the catch below logs it, and the log is
                        // still deleted.
                        val jobs = jobInfoParser().parseMultiple(commandLog.message!!)
                        jobStateUpdater().process(clusterId, jobs)
                    } catch (ex: Exception) {
                        container.log().error("refreshJobs failed for cluster $clusterId", ex)
                    }
                    // Deleting the consumed log before falling through to the launch below lets
                    // the new command store its own log under the same key.
                    deleteSsmCommandLog(commandLog)
                    false
                }
            }
            if (done) {
                return
            }
        }

        log.debug("refreshJobs: launching SSM command")
        // Job info is requested with a null job id. The cluster's bucket and role ARNs and the
        // configured output length are passed for the S3 fallback.
        ssmAsyncTasks(clusterId).launchWithS3Fallback(Entity.CLUSTER, clusterId, operation, slurmCommands().jobInfo(null, slurmBinPath),
            cluster.options.bucketArn, cluster.options.s3RoleArn,
            ssmMaxOutputLength()
        )
    }

    private fun deleteSsmCommandLog(commandLog: SsmCommandData) {
        container.storage().deleteSsmCommandLog(commandLog.entity, commandLog.entityId, commandLog.operation)
    }

    override fun jobInfo(jobId: String): SubmittedJobData? {
        // A failing scontrol call still yields output, which is parsed the same way as normal
        // output.
        val scontolShowJobResult = try {
            ssmBackend().runCommand(slurmCommands().jobInfo(jobId, slurmBinPath))
        } catch (ex: CommandFailureException) {
            ex.output
        }
        return JobInfoParser(log).parse(scontolShowJobResult)
    }

    override fun hostInfo(hostName: String, clusterId: String): HostData {
        val response = ssmBackend().runCommand(slurmCommands().hostInfo(hostName, slurmBinPath))
        // first() throws NoSuchElementException when the parser returns no host.
        return HostsInfoParser(log).parse(response, clusterId).first()
    }

    override fun listHosts(clusterId: String): List<HostData> {
        val resultOfSinfo = ssmBackend().runCommand(slurmCommands().hostsStates(slurmBinPath))
        return HostsInfoParser(log).parse(resultOfSinfo, clusterId)
    }

    override fun listQueues(clusterId: String): List<QueueData> {
        val partitionCommand = slurmCommands().queuesState(slurmBinPath)
        val jobsCommand = slurmCommands().jobsStates(slurmBinPath)

        // Both commands go in one runCommand call, so the parser receives their combined output.
        val resultOfCommands = ssmBackend().runCommand(partitionCommand, jobsCommand)
        return QueuesInfoParser(log).parse(resultOfCommands, clusterId)
    }

    override fun jobHistory(jobId: String): String = handleCommand(slurmCommands().jobHistory(jobId, slurmBinPath))

    override fun jobHold(jobIds: List<String>) {
        val toPerform = slurmCommands().jobHold(jobIds, slurmBinPath)
        val response = handleCommand(toPerform)
        log.info("Holding jobs $jobIds returned result [$response]")
    }

    override fun jobKill(jobIds: List<String>) {
        val toPerform = slurmCommands().jobKill(jobIds, slurmBinPath)
        val response = handleCommand(toPerform)
        log.info("Killing jobs $jobIds returned result [$response]")
    }

    override fun jobOutput(jobId: String) = handleCommand(slurmCommands().jobOutput(jobId, slurmBinPath))

    override fun jobRelease(jobIds: List<String>) {
        val toPerform = slurmCommands().jobRelease(jobIds, slurmBinPath)
        val response = handleCommand(toPerform)
        log.info("Releasing jobs $jobIds returned result [$response]")
    }

    /**
     * A new SsmBackend is built on each call from the shared container and connection params.
     */
    private fun ssmBackend() = SsmBackend(container, connectionParams)

    /**
     * Read from the environment on every access rather than cached.
     */
    private val slurmBinPath get() = HPCC_SLURM_BIN_PATH.value(container.environment())

    /**
     * Returns the command output, or on CommandFailureException the output that the exception
     * carries. Callers therefore only log or return text and never see that exception; any other
     * exception propagates.
     */
    private fun handleCommand(commandToRun: String): String {
        return try {
            ssmBackend().runCommand(commandToRun)
        } catch (ex: CommandFailureException) {
            ex.output
        }
    }

    /**
     * Each call wraps a fresh SsmBackend for the given cluster id.
     */
    private fun ssmAsyncTasks(clusterId: String) = SsmAsyncTasks(container, clusterId, SsmBackend(container, connectionParams))

    private fun jobInfoParser() = JobInfoParser(log)

    private fun jobStateUpdater() = JobStateUpdater(container)

    /**
     * Loads the stored cluster so that refreshJobs can read its bucket and S3 role options.
     */
    private fun parallelCluster(clusterId: String) = ParallelCluster(container.storage().findCluster(clusterId))

    /**
     * Limit on output length handed to launchWithS3Fallback, read from the environment on each
     * call.
     */
    private fun ssmMaxOutputLength() = HPCC_SSM_OUTPUT_MAX_LENGTH.value(container.environment())

    private fun remoteApplication(application: ApplicationData) = RemoteApplication(container, application)

}
