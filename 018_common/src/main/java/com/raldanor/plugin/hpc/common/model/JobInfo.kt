/*
 * Holds a snapshot of one scheduler job for display or reporting, built from an application record
 * and, when available, the scheduler's record of the submitted job. Fields that neither source
 * fills keep the primary constructor's defaults: "-" for user, project and resource usage, null
 * for the job id and times, empty account and directory, and a Pending status. The last-update
 * time defaults to the clock reading taken when the object is created.
 */
package com.raldanor.plugin.hpc.common.model

import com.raldanor.plugin.hpc.common.CurrentTime

/**
 * Simple class containing useful job information.
 */
data class JobInfo(
        val applicationId: String,          // ApplicationId
        val jobId: String? = null,          // Scheduler JobId
        val jobName: String,                // Job name
        val owner: String,                  // Job owner
        val remoteUser: String = "-",       // Remote User
        val project: String = "-",          // Project
        val queue: String,                  // Queue
        val clusterId: String,              // ClusterId
        val spoolerUri: String,             // Spooler uri
        val totalCpuUsage: String = "-",    // Actual Cpu Usage
        val memoryUsage: String = "-",      // Actual Memory Usage
        val swapUsage: String = "-",        // Actual Swap Usage
        val executionHost: String,          // Scheduler execution Host
        val submissionTime: Long? = null,   // Job submission time
        val executionTime: Long? = null,    // Job execution time
        // Last update time for job
        val lastUpdatedTime: Long = CurrentTime.millis(),
        val account: String = "",           // Account
        val executionDirectory: String = "", // Execution directory
        val reasons: List<String> = listOf(), // Extra reasons information
        val status: JobStatus = JobStatus("Pending","Pending","Pending")
) {

    /**
     * Used before any scheduler job data exists, so the job id, usage figures and times keep their
     * defaults. The status is guessed from the application state alone.
     */
    constructor(application: ApplicationData) : this(
        applicationId = application.id,
        jobName = application.jobInput.jobName,
        owner = application.owner,
        queue = application.jobInput.queue,
        clusterId = application.clusterId,
        spoolerUri = application.spooler.uri,
        executionHost = application.jobInput.host,
        status = when (application.state){
            // A submitted application is shown as running, because no scheduler status is
            // available yet.
            ApplicationState.SUBMITTED  -> JobStatus("RUN", "Running", "Running")
            ApplicationState.COMPLETED  -> JobStatus("DONE", "Done", "Done")
            // An application error shows "Exit" in the last two fields but an unknown-state code
            // in the first. Any state not listed falls through to the same Pending triple as the
            // default.
            ApplicationState.ERROR      -> JobStatus("UNKNWN", "Exit", "Exit")
            else                        -> JobStatus("Pending", "Pending", "Pending")
        }
    )

    /**
     * Queue and execution host come from the scheduler job, not from the application's job input.
     * The timestamp and status are copied from the job, and the single reason becomes a
     * one-element list.
     */
    constructor(application: ApplicationData, job: SubmittedJobData) : this(
        applicationId = application.id,
        jobId = job.jobId,
        jobName = application.jobInput.jobName,
        owner = application.owner,
        remoteUser = job.remoteUser,
        project = job.project,
        queue = job.queue,
        clusterId = application.clusterId,
        spoolerUri = application.spooler.uri,
        totalCpuUsage = job.totalCpuUsage,
        memoryUsage = job.memoryUsage,
        swapUsage = job.swapUsage,
        executionHost = job.executionHost,
        submissionTime = job.submissionTime,
        executionTime = job.executionTime,
        lastUpdatedTime = job.lastUpdatedTime ,
        account = job.account,
        executionDirectory = job.executionDirectory,
        reasons = listOf(job.reason),
        status = job.status
    )
}
