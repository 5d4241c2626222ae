/*
 * Wraps setting an application's backend operation as a mapper function; only the id of the
 * ApplicationData passed in is used.
 */
package com.raldanor.plugin.hpc.storage.mybatis

import com.raldanor.plugin.hpc.common.model.ApplicationData

internal class UpdateApplicationBackendOperationAction (
    private val application: ApplicationData,
    private val backendOperation: String
) : (HpcStorageMapper) -> Unit {

    override fun invoke(it: HpcStorageMapper) {
        it.updateApplicationBackendOperation(application.id, backendOperation)
    }

}
