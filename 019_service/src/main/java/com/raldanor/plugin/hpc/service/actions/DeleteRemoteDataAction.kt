/*
 * Deletes remote data under the environment's spooler directory URI, then returns a success
 * Element.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import org.w3c.dom.Element

/**
 * Action to delete cluster's remote data
 */
class DeleteRemoteDataAction : Action<Element> {
    override fun execute(env: HpcEnvironment): Element {
        // If this call throws, no success Element is returned.
        env.clusterManager().deleteRemoteData(env.spoolerDirUri())
        return success("Remote data successfully deleted")
    }
}
