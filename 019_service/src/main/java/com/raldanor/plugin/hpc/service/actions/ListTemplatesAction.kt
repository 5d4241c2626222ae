/*
 * Answers the template listing with GridML: it takes the cluster manager's template infos, wraps
 * each one as a template element with id, name, type and queues attributes, and marshals the whole
 * list to an XML string. The JAXB factory methods throw, so these classes support marshalling
 * only.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.TemplateInfo
import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import com.raldanor.plugin.hpc.service.Utils
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

/**
 * Lists the cluster templates that parse, as grid:template-list/grid:template(id, name, type, queues).
 */
class ListTemplatesAction : Action<String> {

    override fun execute(env: HpcEnvironment): String =
            Utils.marshalToXml(TemplateList(env.clusterManager().listTemplates()))

    @XmlRootElement(name = "template-list", namespace = "http://www.raldanor.com/2000/GRID")
    @XmlType(factoryMethod = "createInstanceJAXB")
    class TemplateList(templates: List<TemplateInfo>) {

        // The queues are joined with joinToString's default ", " separator; for example, queues a
        // and b become "a, b".
        @XmlElement(name = "template", namespace = "http://www.raldanor.com/2000/GRID")
        @Suppress("UNUSED") private val templates = templates.map { Template(it.id, it.name, it.queues.joinToString()) }

        class Template(@field:XmlAttribute val id: String, @field:XmlAttribute val name: String,
                       @field:XmlAttribute val queues: String) {
            /**
             * Every template is marked as type "hpc".
             */
            @field:XmlAttribute @Suppress("UNUSED") val type: String = "hpc"

            private companion object {
                /**
                 * JAXB needs a factory method for the type. This one throws NotImplementedError,
                 * so reading XML back into a Template fails.
                 */
                @JvmStatic private fun createInstanceJAXB(): Template = TODO("implement it if you need unmarshalling")
            }
        }

        private companion object {
            /**
             * The same applies to the list: reading XML back into a TemplateList fails.
             */
            @JvmStatic private fun createInstanceJAXB(): TemplateList = TODO("implement it if you need unmarshalling")
        }
    }
}
