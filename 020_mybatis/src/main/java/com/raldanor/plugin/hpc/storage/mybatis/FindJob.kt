/*
 * Looks up a job by job id and cluster id, yielding a map or null.
 */
package com.raldanor.plugin.hpc.storage.mybatis

internal class FindJob(private val jobId: String, private val clusterId: String) : (HpcStorageMapper) -> Map<String, Any>? {
    override fun invoke(it: HpcStorageMapper) = it.loadJob(jobId, clusterId)
}
