package com.raldanor.plugin.hpc.applicationmanager

import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.JobFilter

/**
 * Filters jobs from the scheduler by the ID of a single application.
 */
internal class SubmittedApplicationFilter(private val application: ApplicationData) : (JobFilter) -> Unit {

    override fun invoke(filter: JobFilter) {
        // Replaces any IDs already set on the filter with this one ID.
        filter.applicationIds = listOf(application.id)
    }

}
