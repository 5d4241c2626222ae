/*
 * Loads job rows as maps, passing the given filter unchanged to the mapper's query.
 */
package com.raldanor.plugin.hpc.storage.mybatis

import com.raldanor.plugin.hpc.common.model.JobFilter

internal class ListJobs(private val filter: JobFilter) : (HpcStorageMapper) -> List<Map<String, Any>> {
    override fun invoke(it: HpcStorageMapper) = it.loadJobs(filter)
}
