/*
 * Wraps writing a JobInfo through the mapper's updateJob as a function.
 */
package com.raldanor.plugin.hpc.storage.mybatis

import com.raldanor.plugin.hpc.common.model.JobInfo

internal class UpdateJobAction (private val job: JobInfo) : (HpcStorageMapper) -> Unit {

    override fun invoke(it: HpcStorageMapper) {
        it.updateJob(job)
    }

}
