/*
 * Reconciles the stored job records for one cluster with the jobs that the cluster currently
 * reports. process first marks stale stored jobs as finished. These are jobs missing from the
 * report whose last update is older than the configured refresh TTL. It then matches the reported
 * jobs to submitted applications on that cluster by base job id and writes each job's info to
 * storage. Work fans out through pmap per application and per job, and a failure for one
 * application is logged without stopping the others.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.slurm

import com.raldanor.plugin.hpc.clustermanager.backend.slurm.JobInfoParser.Status.DONE
import com.raldanor.plugin.hpc.clustermanager.backend.slurm.JobInfoParser.Status.EXIT
import com.raldanor.plugin.hpc.clustermanager.backend.slurm.JobInfoParser.Status.UNKNOWN
import com.raldanor.plugin.hpc.common.CurrentTime
import com.raldanor.plugin.hpc.common.HpcConfigOptions.HpcDurationConfigOptions.HPCC_REFRESH_JOB_TTL
import com.raldanor.plugin.hpc.common.pmap
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.ApplicationState
import com.raldanor.plugin.hpc.common.model.JobInfo
import com.raldanor.plugin.hpc.common.model.JobStatus
import com.raldanor.plugin.hpc.common.model.SubmittedJobData
import java.time.Duration

class JobStateUpdater(private val container: PluginContainer) {

    /**
     * A stored job whose efStatus is in this list is never touched by the expiry pass.
     */
    private val finalStates = listOf(DONE.efStatus, EXIT.efStatus)

    /**
     * Expiry runs before the update. Any job in this batch is excluded from expiry by its id, so
     * it is never marked unknown here.
     */
    suspend fun process(clusterId: String, jobs: List<SubmittedJobData>) {
        terminateExpiredJobsIfNotFound(clusterId, jobs.map { it.jobId })
        updateJobInfo(clusterId, jobs)
    }

    suspend fun updateJobInfo(clusterId: String, jobs: List<SubmittedJobData>) {
        // Each application, keyed by its jobId(), receives every reported job that shares that
        // base id.
        val jobMap = jobs.groupBy { it.baseJobId }
        submittedApplications(clusterId).pmap { app ->
            try {
                // An application with no matching reported jobs returns null from the pmap lambda
                // and is skipped.
                val appJobs = jobMap.getOrElse(app.jobId(), { return@pmap null })
                updateJobsInfo(app, appJobs)
            } catch (e: Exception) {
                container.log().error("job info update failed for application ${app.id}", e)
            }
        }
    }

    private suspend fun terminateExpiredJobsIfNotFound(clusterId: String, foundJobs: List<String>) {
        // This is the cutoff timestamp. For example, now at 1,000,000 ms with a 600,000 ms TTL
        // gives 400,000, so only jobs last updated before that point expire.
        val expirationTime = currentTime().millis() - refreshJobTtl(container).toMillis()
        container.storage()
                .listJobs { clusterIds = listOf(clusterId) }
                .filterNot { finalStates.contains(it.status.efStatus) } // skip jobs already in a final state
                .filterNot { foundJobs.contains(it.jobId) }             // skip jobs still reported by the cluster
                .filter { it.lastUpdatedTime < expirationTime }               // only jobs whose refresh TTL expired
                .pmap {
                    container.log().debug("Refresh Job TTL expired for job ${it.jobId} on cluster ${it.clusterId}")
                    // The label becomes UNKNOWN while both status codes take DONE's efStatus, so
                    // later passes treat the job as final and skip it.
                    container.storage().updateJob(it.copy(
                            status = JobStatus(UNKNOWN.label, DONE.efStatus, DONE.efStatus)))
                }
    }

    private suspend fun updateJobsInfo(application: ApplicationData, jobs: List<SubmittedJobData>) {
        jobs.pmap {
            container.log().debug("refreshJobs: application job id: ${application.jobId()}, " +
                    "job base id ${it.baseJobId}, job id ${it.jobId}")
            val job = jobInfo(application, it)
            // Uses add-or-update because a reported job may not yet exist in storage.
            container.storage().addOrUpdateJob(job)
        }
    }

    private fun jobInfo(application: ApplicationData, job: SubmittedJobData): JobInfo = JobInfo(application, job)

    private fun currentTime(): CurrentTime = CurrentTime

    private fun refreshJobTtl(container: PluginContainer): Duration =
            HPCC_REFRESH_JOB_TTL.value(container.environment())

    /**
     * Only applications on this cluster that are in the SUBMITTED state are considered.
     */
    private fun submittedApplications(clusterId: String) = container.storage()
            .listApplications()
            .filter { it.clusterId == clusterId && it.state == ApplicationState.SUBMITTED }
}
