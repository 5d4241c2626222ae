/*
 * Renames a template in storage, taking the template id and the new name from the request, and
 * answers with a success element.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import org.w3c.dom.Element

/**
 * Action to rename a template.
 */
class RenameTemplateAction : Action<Element> {
    override fun execute(env: HpcEnvironment): Element {
        env.storage().renameTemplate(env.templateId(), env.templateName())
        return success("Template successfully renamed.")
    }
}
