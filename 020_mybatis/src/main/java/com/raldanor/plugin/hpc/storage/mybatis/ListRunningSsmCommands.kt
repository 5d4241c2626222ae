/*
 * Lists, as maps, the SSM command records for one cluster that have the RUNNING outcome.
 */
package com.raldanor.plugin.hpc.storage.mybatis

import com.raldanor.plugin.hpc.common.model.SsmCommandData

internal class ListRunningSsmCommands(private val clusterId: String) : (HpcStorageMapper) -> List<Map<String, Any>> {
    override fun invoke(it: HpcStorageMapper) =
        it.loadSsmCommandsByClusterAndOutcome(clusterId, SsmCommandData.SsmOutcome.RUNNING)
}
