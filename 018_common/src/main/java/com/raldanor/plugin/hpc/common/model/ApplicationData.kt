/*
 * Holds one application's state, backend operation, cluster, owner, spooler, environment and job
 * input; the job id stays null until it is set after submission.
 */
package com.raldanor.plugin.hpc.common.model

data class ApplicationData(
        var state: ApplicationState,
        var backendOperation: String? = null,
        val id: String,
        val clusterId: String,
        val owner: String,
        val spooler: SpoolerData,
        val environment: Map<String, String>,
        val jobInput: JobInputData,
        val remoteUser: String
) {
    private var jobId: String? = null

    fun jobSubmitted(): Boolean = jobId != null

    /**
     * Throws IllegalArgumentException until a job id is set, so check jobSubmitted first.
     */
    fun jobId(): String {
        require(jobSubmitted()) { "Application $id has not been submitted yet." }
        return jobId!!
    }

    fun jobId(jobId: String) {
        this.jobId = jobId
    }

    fun tmpDir(efTempRoot: String): String = "$efTempRoot/$owner/$id"
}
