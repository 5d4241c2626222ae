/*
 * Deletes the environment's current template from storage, then returns a success Element.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import org.w3c.dom.Element

/**
 * Action to delete a template.
 */
class DeleteTemplateAction : Action<Element> {
    override fun execute(env: HpcEnvironment): Element {
        // If deletion throws, the success message is never built.
        env.storage().deleteTemplate(env.templateId())
        return success("Template successfully deleted.")
    }
}
