/*
 * Builds the XML actions offered for one template: create cluster, update cluster, rename and
 * delete. Each enum constant holds an id, a label and a JavaScript function name; render appends a
 * quoted argument list of the fixed grid id and the template id. The result goes into a
 * JAXB-annotated item, and execute marshals the items one by one and concatenates them.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import com.raldanor.plugin.hpc.service.Utils
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

class ListTemplateActionsAction : Action<String> {
    /**
     * When no label is given, actionName is the id with its first letter upper-cased, so RENAME
     * shows "Rename".
     */
    enum class TemplateActionRenderer(private val id: String, private val actionName: String = id.capitalize(),
                                      private val javascriptActionParameters: (List<String>) -> String = { parameterList ->
                                          parameterList.joinToString(", ", "(", ");", transform = ActionRendererQuoteArgument)
                                      },
                                      private val javascriptAction: String? = null) {
        CREATECLUSTER("createcluster", "Create Cluster", javascriptAction = "gridListTemplates.goCreateCluster"),
        UPDATECLUSTER("updatecluster", "Update Cluster", javascriptAction = "gridListTemplates.goPCUpdateCluster"),
        RENAME("rename", javascriptAction = "gridListTemplates.goRenameTemplate"),
        DELETE("delete", javascriptAction = "gridListTemplates.goDeleteTemplate");

        // For DELETE with template id t1 the script becomes
        // gridListTemplates.goDeleteTemplate('ef-list-templates', 't1');.
        fun render(templateId: String): TemplateActionItem =
                TemplateActionItem(id, actionName, javascriptAction?.let { "$it${javascriptActionParameters(listOf("ef-list-templates", templateId))}" })
    }

    /**
     * The constructor takes every field and has no no-arg form, so JAXB is pointed at a static
     * factory method for creating instances.
     */
    @XmlType(factoryMethod = "createInstanceJAXB")
    @XmlRootElement(name = "item-action", namespace = "http://www.raldanor.com/2000/RaldaNor")
    class TemplateActionItem(
            @XmlAttribute
            private val id: String,

            @field:XmlElement(namespace = "http://www.raldanor.com/2000/RaldaNor")
            private val name: String,

            @field:XmlElement(name = "invoke-javascript", namespace = "http://www.raldanor.com/2009/efactions")
            private val javascriptAction: String?
    ) {
        companion object {
            @JvmStatic
            private fun createInstanceJAXB(): TemplateActionItem = TODO("implement it if you need unmarshalling")
        }
    }

    override fun execute(env: HpcEnvironment): String {
        val templateId = env.templateId()
        // Constants are looked up by name, so this list sets the order of items in the output, and
        // a name that matches no constant makes valueOf throw IllegalArgumentException.
        return listOf("CREATECLUSTER", "UPDATECLUSTER", "RENAME", "DELETE")
                .map { TemplateActionRenderer.valueOf(it).render(templateId) }
                .joinToString(separator = "") { Utils.marshalToXml(it) }
    }

}
