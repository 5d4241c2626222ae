package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import org.w3c.dom.Element

/**
 * Action to move every application on through its states.
 */
class RefreshApplicationsAction : Action<Element> {
    override fun execute(env: HpcEnvironment): Element {
        env.applicationManager().refreshApplications()
        return success("Applications refreshed.")
    }
}
