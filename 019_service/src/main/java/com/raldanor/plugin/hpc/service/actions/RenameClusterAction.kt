/*
 * Renames a cluster in storage, taking the cluster id and the new name from the request, and
 * answers with a success element.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import org.w3c.dom.Element

/**
 * Action to rename a cluster.
 */
class RenameClusterAction : Action<Element> {
    override fun execute(env: HpcEnvironment): Element {
        env.storage().renameCluster(env.clusterId(), env.clusterName())
        return success("Cluster successfully renamed.")
    }
}
