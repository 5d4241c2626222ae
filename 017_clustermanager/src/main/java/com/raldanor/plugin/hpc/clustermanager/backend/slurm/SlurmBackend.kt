package com.raldanor.plugin.hpc.clustermanager.backend.slurm

import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.HostData
import com.raldanor.plugin.hpc.common.model.JobAction
import com.raldanor.plugin.hpc.common.model.QueueData
import com.raldanor.plugin.hpc.common.model.SubmittedJobData
import org.apache.avalon.framework.logger.Logger

/**
 * Generic Slurm Backend.
 * Private methods are not part of the interface
 */
interface SlurmBackend {

    companion object {
        const val DATE_FORMAT = "yyyy-MM-dd hh:mm:ss"
    }

    fun listHosts(clusterId: String): List<HostData>

    fun listQueues(clusterId: String): List<QueueData>

    /**
     * Get submitted jobs data and store the relative JobData.
     */
    suspend fun refreshJobs(clusterId: String)

    /**
     * Takes the text after a fixed 20-character prefix of the single line containing "Submitted",
     * e.g. "Submitted batch job 4242" gives "4242". A matching line shorter than 20 characters
     * makes substring throw.
     */
    fun jobId(log: Logger, submitOutput: String): String {
        val JOBID_PREFIX_LENGTH = 20
        val jobsOutput = submitOutput.lines().filter {
            it.contains("Submitted")
        }
        var jobId = "Unknown"
        // Zero or several matching lines cannot be resolved to one id, so "Unknown" is returned
        // and the lines are logged at debug level.
        if (jobsOutput.size == 1) {
            jobId = jobsOutput[0].substring(JOBID_PREFIX_LENGTH)
        } else {
            log.debug("[Submit] Zero or Multiple lines with job id retrieved: ${jobsOutput.size}")
            jobsOutput.forEach { log.debug(it) }
        }
        return jobId
    }

    /**
     * Perform job submission. Throws exception if fails.
     * The application instance should be involved in submission
     */
    fun submit(application: ApplicationData)

    /**
     * Get host information
     */
    fun hostInfo(hostName: String, clusterId: String): HostData

    /**
     * Get Job information, return null if the job is not found
     */
    fun jobInfo(jobId: String): SubmittedJobData?

    /**
     * Hold the jobs having the specified jobIds
     */
    fun jobHold(jobIds: List<String>)

    /**
     * Require job output
     * @return the job output as string
     */
    fun jobOutput(jobId: String): String

    /**
     * Get the job history and allocated resources
     * @return the job history output as string
     */
    fun jobHistory(jobId: String): String

    /**
     * Kill the jobs having the specified jobIds
     */
    fun jobKill(jobIds: List<String>)

    /**
     * Release the jobs having the specified jobIds
     */
    fun jobRelease(jobIds: List<String>)

    /**
     * Performs job action. Output and history return their text, the other actions return an empty string.
     */
    fun jobAction(jobIds: List<String>, action: JobAction): String {
        when (action) {
            JobAction.HOLD -> jobHold(jobIds)
            JobAction.KILL -> jobKill(jobIds)
            JobAction.RELEASE -> jobRelease(jobIds)
            // Output and history need exactly one id. An empty list throws as well as a list of
            // several.
            JobAction.OUTPUT -> {
                if (jobIds.size != 1)
                    throw IllegalArgumentException("Output can be asked only for a single job")
                return jobOutput(jobIds.first())
            }
            JobAction.HISTORY -> {
                if (jobIds.size != 1)
                    throw IllegalArgumentException("History can be asked only for a single job")
                return jobHistory(jobIds.first())
            }
            JobAction.VIEW_DETAILS, JobAction.NO_ACTION -> {}
        }
        // Reached only by HOLD, KILL and RELEASE, which return nothing of their own.
        return ""
    }

    /**
     * Check if a submission is valid (parameters, ...)
     */
    fun checkSubmission(application: ApplicationData)
}
