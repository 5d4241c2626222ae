/*
 * Schedules an update of a cluster, using the environment's cluster name and template id, through
 * the cluster manager. Returns a success element naming that cluster.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import org.w3c.dom.Element

class UpdateClusterAction: Action<Element> {

    override fun execute(env: HpcEnvironment): Element {
        val name = env.clusterName()
        val templateId = env.templateId()
        env.clusterManager().scheduleClusterForUpdate(templateId, name)
        return success("Update of $name scheduled.")
    }
}
