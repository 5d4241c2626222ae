package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import org.w3c.dom.Element

/**
 * Action to refresh the jobs of every cluster.
 */
class RefreshJobsAction : Action<Element> {
    override fun execute(env: HpcEnvironment): Element {
        env.clusterManager().refreshJobs()
        return success("Jobs refreshed.")
    }
}
