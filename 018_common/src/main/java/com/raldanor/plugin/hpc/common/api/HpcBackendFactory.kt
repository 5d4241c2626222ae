/*
 * Returns the HpcBackend for a name. The container supplies DefaultHpcBackendFactory as the
 * implementation.
 */
package com.raldanor.plugin.hpc.common.api

interface HpcBackendFactory {
    fun backend(name: String): HpcBackend
}
