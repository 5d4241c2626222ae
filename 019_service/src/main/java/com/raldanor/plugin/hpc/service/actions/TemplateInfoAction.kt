/*
 * Serves a stored template as XML. The template found by the environment's template id is wrapped
 * in a JAXB-annotated Template, and each option becomes an option element with a readable label
 * derived from its key.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.TemplateData
import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import com.raldanor.plugin.hpc.service.Utils
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType
import javax.xml.bind.annotation.XmlValue

class TemplateInfoAction : Action<String> {

    override fun execute(env: HpcEnvironment): String =
            Utils.marshalToXml(Template(env.storage().findTemplate(env.templateId())))

    @XmlRootElement(name = "template", namespace = "http://www.raldanor.com/2000/GRID")
    @XmlType(factoryMethod = "createInstanceJAXB")
    class Template(
        @XmlAttribute val id: String,
        @XmlAttribute val name: String,
        @field:XmlElement(name = "option", namespace = "http://www.raldanor.com/2000/GRID")
        val options: List<Option>
    ) {
        // This is written as a type attribute on every template, and its value is fixed.
        @XmlAttribute
        private val type: String = "hpc"

        companion object {
            @Suppress("UNUSED")
            @JvmStatic
            private fun createInstanceJAXB(): Template {
                TODO("implement it if you need unmarshalling")
            }

            /**
             * Inserts a space before each capital that follows a letter or a digit 1-9, then
             * lowercases the result. For example, maxWallTime becomes max wall time.
             */
            fun String.camelToSpaces() =
                Regex("(?<=[a-zA-Z1-9])[A-Z]").replace(this) { " ${it.value}" }.toLowerCase()
        }

        // Each option keeps its key as its name. Its label is the spaced key with a capital first
        // letter, e.g. maxWallTime gives Max wall time.
        constructor(data: TemplateData) : this(
            data.id,
            data.name,
            data.options.map { (key, value) -> Option(key, key.camelToSpaces().capitalize(), value) }
        )

        data class Option(
            @XmlAttribute val name: String,
            @XmlAttribute val label: String,
            @XmlValue val value: String
        )
    }
}
