/*
 * Builds relaxed MockK doubles for the logger and plugin container, and stubs Storage.listJobs to
 * filter a fixed job list. The builder overload rebuilds a JobFilter and calls the filter-object
 * stub, so both overloads match jobs the same way.
 */
package com.raldanor.plugin.hpc

import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.api.Storage
import com.raldanor.plugin.hpc.common.model.JobFilter
import com.raldanor.plugin.hpc.common.model.JobInfo
import io.mockk.every
import io.mockk.mockk
import org.apache.avalon.framework.logger.Logger

object HpcTestUtils {

    /**
     * Logged errors print their throwable's stack trace, so failures show up in test output.
     */
    fun log() = mockk<Logger>(relaxed = true).also { logger ->
        every { logger.error(any(), any<Throwable>()) } answers { secondArg<Throwable>().printStackTrace() }
    }

    fun mockContainer() = mockk<PluginContainer>(relaxed = true).also {
        val log = log()
        every { it.log() } returns log
    }

    fun String.removeDuplicateWhitespaces(): String {
        val regex = "\\s+".toRegex()
        // Collapses each run of whitespace, newlines included, to one space; for example, "a \n b"
        // becomes "a b".
        return regex.replace(this, " ")
    }

    fun mockJobList(storage: Storage, jobs: List<JobInfo>) {
        every { storage.listJobs(any<JobFilter>()) } answers {
            val filter = args.first() as JobFilter
            jobs.filter { job ->
                if (filter.applicationIds?.contains(job.applicationId) == false) {
                    false
                } else {
                    filter.clusterIds == null || filter.clusterIds!!.contains(job.clusterId)
                }
            }
        }
        // The builder-style overload delegates to the JobFilter overload stubbed above
        every { storage.listJobs(any<JobFilter.() -> Unit>()) } answers {
            val init = args.first() as JobFilter.() -> Unit
            storage.listJobs(JobFilter.filter(init))
        }
    }

}
