/*
 * Used as a JobFilter callback, it replaces the filter's applicationIds with the list given at
 * construction.
 */
package com.raldanor.plugin.hpc.clustermanager

import com.raldanor.plugin.hpc.common.model.JobFilter

internal class ApplicationIdsFilter(private val applicationIds: List<String>) : (JobFilter) -> Unit {
    override fun invoke(listJobs: JobFilter) {
        listJobs.applicationIds = applicationIds
    }
}
