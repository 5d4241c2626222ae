/*
 * Lists the cluster rules held by the cluster manager and returns them as an XML string. execute
 * fetches a map from rule id to a pair of rule name and ACL, wraps it in ListRules and passes that
 * to Utils.marshalToXml. ListRules turns each map entry into an apply-acl element holding a nested
 * cluster element.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import com.raldanor.plugin.hpc.service.Utils
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType
import kotlin.jvm.JvmStatic

class ListClusterRulesAction : Action<String> {

    override fun execute(env: HpcEnvironment): String {
        val rules = env.clusterManager().listClusterRules()
        return Utils.marshalToXml(ListRules(rules))
    }


    @XmlRootElement(name = "grid:cluster-rule-list")
    @XmlType(factoryMethod = "createInstanceJAXB")
    class ListRules(rules: Map<String, Pair<String, AclData>>) {

            // rule id -> (rule name, acl)
            @XmlElement(name = "apply-acl", namespace = "http://www.raldanor.com/2000/RaldaNor")
            private val acl: List<ApplyACL> = rules.map {
                    // For an entry r1 -> ("Prod", ACL with priority ALLOW and select [a, b]), this
                    // yields priority "allow", select "a, b" (joinToString's default separator),
                    // and a rule with id r1, name Prod and type hpc.
                    ApplyACL(
                            priority = it.value.second.priority.name.toLowerCase(),
                            select = it.value.second.select.joinToString(),
                            rule = Rule(id = it.key, name = it.value.first)
                    )
                }

            data class ApplyACL(
                    @XmlAttribute private val priority: String,
                    @XmlAttribute private val select: String,
                    @field:XmlElement(namespace = "http://www.raldanor.com/2000/GRID", name = "cluster") private val rule: Rule
            )

            data class Rule(
                    @XmlAttribute private val type: String = "hpc",
                    @XmlAttribute private val id: String,
                    @XmlAttribute private val name: String
            )

            companion object {
                /**
                 * JAXB is pointed here by factoryMethod, and this throws, so these classes can be
                 * marshalled to XML but not read back.
                 */
                @JvmStatic
                private fun createInstanceJAXB(): ListRules {
                    throw NotImplementedError("An operation is not implemented: implement it if you need unmarshalling")
                }
            }
    }
}
