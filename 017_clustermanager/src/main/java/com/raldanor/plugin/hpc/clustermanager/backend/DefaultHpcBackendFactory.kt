package com.raldanor.plugin.hpc.clustermanager.backend

import com.raldanor.plugin.hpc.clustermanager.backend.pcluster.ParallelClusterSlurmBackend
import com.raldanor.plugin.hpc.common.api.HpcBackend
import com.raldanor.plugin.hpc.common.api.HpcBackendFactory
import com.raldanor.plugin.hpc.common.api.PluginContainer

/**
 * Returns instance of [HpcBackend] based on [name].
 * Only one type of backend now supported [ParallelClusterSlurmBackend]; any other name gets a [MockHpcBackend].
 */
class DefaultHpcBackendFactory(val container: PluginContainer) : HpcBackendFactory {

    /**
     * Matching on name is exact and case-sensitive. Only "pc_slurm" yields a
     * ParallelClusterSlurmBackend, and every other string gets a MockHpcBackend sharing the
     * container's storage.
     */
    override fun backend(name: String): HpcBackend {
        return when (name) {
            "pc_slurm" -> ParallelClusterSlurmBackend(container)
            else -> MockHpcBackend(storage = container.storage())
        }
    }
}
