/*
 * Wraps one cluster's refresh in two try layers. The inner layer times the call and logs SUCCESS
 * or FAILURE at debug level. The outer layer separates cancellation from ordinary errors.
 */
package com.raldanor.plugin.hpc.clustermanager

import java.util.concurrent.CancellationException

/**
 * Refreshes the jobs of a single cluster, logging how long it took.
 * Failures are logged and yield `null`.
 */
internal suspend fun DefaultClusterManager.refreshClusterJobs(clusterId: String): Unit? {
    val log = log()
    return try {
        val description = "refreshJobs on cluster $clusterId"
        val start = System.currentTimeMillis()
        try {
            // When no backend is found, the safe call gives null and the refresh is still logged
            // as SUCCESS.
            val outcome = backend(clusterId)?.refreshJobs(clusterId)
            log.debug("MONITORING: $description executed in ${System.currentTimeMillis() - start} msec with outcome SUCCESS")
            outcome
        } catch (e: Exception) {
            log.debug("MONITORING: $description executed in ${System.currentTimeMillis() - start} msec with outcome FAILURE, exception ${e::class} and error message ${e.message}")
            // Rethrown so the outer handler can choose between propagating the exception and
            // logging it as an error.
            throw e
        }
    } catch (e: CancellationException) {
        // Rethrown before the generic Exception catch, which would otherwise turn cancellation
        // into a logged null.
        throw e
    } catch (e: Exception) {
        log.error("refreshJobs failed for cluster $clusterId", e)
        null
    }
}
