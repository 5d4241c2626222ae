package com.raldanor.plugin.hpc.applicationmanager

import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.JobFilter

/**
 * Filters jobs from the scheduler based on application IDs.
 */
internal class ApplicationIdFilter(private val applications: List<ApplicationData>) : (JobFilter) -> Unit {

    override fun invoke(filter: JobFilter) {
        // Replaces any IDs already on the filter; no applications gives an empty list.
        filter.applicationIds = applications.map(ApplicationData::id)
    }

}
