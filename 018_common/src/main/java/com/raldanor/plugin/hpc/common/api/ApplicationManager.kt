package com.raldanor.plugin.hpc.common.api

import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.ApplicationInput
import com.raldanor.plugin.hpc.common.model.ApplicationState

/**
 * Operations on applications across all clusters. registerJobSubmission and updateApplicationState
 * return a Boolean telling whether the change was actually made, so callers must check it rather
 * than assume the application moved. With a non-null from list, false is an expected result when
 * the application is no longer in one of those states.
 */
interface ApplicationManager {

    /**
     * Start a new application of a given type.
     * @param input The input to the application.
     * @return The new application data.
     */
    fun start(input: ApplicationInput): ApplicationData

    /**
     * Update the state of all applications on all clusters.
     */
    fun refreshApplications()

    /**
     * Run a validation script for an application.
     * @param applicationId The ID of the application.
     * @param scriptPath The path to the validation script.
     */
    fun runValidationScript(applicationId: String, scriptPath: String)

    /**
     * Delete an application.
     * @param application The application.
     */
    fun deleteApplication(application: ApplicationData)

    /**
     * Registers a successful job submission.
     * @param application The application.
     * @param jobId The ID of the job.
     * @return A boolean indicating if the job submission was registered.
     */
    fun registerJobSubmission(application: ApplicationData, jobId: String): Boolean

    /**
     * Conditionally updates the state of an application.
     * @param application The application.
     * @param state The new state of the application.
     * @param from The list of states that must be matched for the update to happen, or null.
     * @return A boolean indicating if the operation was successfully completed.
     */
    fun updateApplicationState(
            application: ApplicationData,
            state: ApplicationState,
            from: List<ApplicationState>? = null
    ): Boolean

    /**
     * Refresh the states of the submitted applications.
     */
    fun refreshSubmittedApplications()
}
