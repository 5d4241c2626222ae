/*
 * Hands the application id and script path to the environment's application manager, and once that
 * call returns, answers with a success element.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import org.w3c.dom.Element

/**
 * Action to run the validation script of an application.
 */
class RunValidationScriptAction(private val applicationId: String, private val scriptPath: String) : Action<Element> {
    override fun execute(env: HpcEnvironment): Element {
        env.applicationManager().runValidationScript(applicationId, scriptPath)
        return success("Validation script executed.")
    }
}
