/*
 * Wraps the lookup of application rows by spooler URI as a mapper function; each row is a nullable
 * column map.
 */
package com.raldanor.plugin.hpc.storage.mybatis

internal class SpoolerApplicationsQuery(private val spoolerUri: String) : (HpcStorageMapper) -> List<Map<String, Any>?> {

    override fun invoke(it: HpcStorageMapper): List<Map<String, Any>?> {
        return it.loadApplicationsBySpoolerUri(spoolerUri)
    }

}
