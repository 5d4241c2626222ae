/*
 * Builds an XML description of a cluster's hosts from model data, for output only. The constructor
 * copies each HostData into the nested Host, HostStatus, HostResource and HostUsage classes and
 * wraps each one in its own ApplyACL, which repeats the same ACL values. The annotations on these
 * classes decide which values become attributes, child elements or text, and in which namespace.
 * marshalToXml then turns the finished tree into a string.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.common.model.HostData
import com.raldanor.plugin.hpc.service.Utils
import java.util.Locale
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType
import javax.xml.bind.annotation.XmlValue

@XmlRootElement(name = "host-list", namespace = "http://www.raldanor.com/2000/GRID")
@XmlType(factoryMethod = "createInstanceJAXB")
class HostList {

    /**
     * Builds one ApplyACL per host, keeping the host order, so an empty host list yields no
     * apply-acl elements; the priority and select values are computed again for each host but are
     * the same on every entry.
     */
    constructor(cluster: String, acl: AclData, hosts: List<HostData>) {
        this.cluster = cluster
        this.acl = hosts.map {
            // The priority becomes the lowercased name of acl.priority, using the JVM default
            // locale's case rules, and select becomes the select values joined with ", ", so a
            // select of a and b gives "a, b".
            ApplyACL(acl.priority.name.lowercase(Locale.getDefault()), acl.select.joinToString(), Host(
                it.name,
                it.ncpus,
                HostStatus(it.status.base, it.status.batch, it.status.ef, it.status.grid),
                it.resources.map { r ->
                    HostResource(r.name, r.properties, r.value)
                },
                it.jobSlots,
                HostUsage(it.usage.runningJobs)
            ))
        }
    }

    companion object {
        // Factory required by JAXB; unmarshalling is not supported
        @JvmStatic
        private fun createInstanceJAXB(): HostList {
            TODO("implement it if you need unmarshalling")
        }
    }

    @XmlAttribute
    val cluster: String

    /**
     * Fixed attribute value on the root element; Host carries its own copy of the same value.
     */
    @XmlAttribute
    private val type: String = "hpc"

    /**
     * These elements use the RaldaNor namespace, while the root element and the host children
     * use the GRID namespace.
     */
    @XmlElement(name = "apply-acl", namespace = "http://www.raldanor.com/2000/RaldaNor")
    private val acl: List<ApplyACL>

    /**
     * The priority and select strings become attributes of apply-acl, and the wrapped host becomes
     * a child element in the GRID namespace.
     */
    data class ApplyACL(
        @XmlAttribute private val priority: String,
        @XmlAttribute private val select: String,
        @field:XmlElement(namespace = "http://www.raldanor.com/2000/GRID") private val host: Host
    )

    data class HostUsage(
        @XmlAttribute(name = "running-jobs") val runningJobs: Int
    )

    data class HostStatus(
        @XmlAttribute val base: String,
        @XmlAttribute val batch: String,
        @XmlAttribute val ef: String,
        @XmlAttribute val grid: String
    )

    /**
     * The name becomes an attribute and the value becomes the element's text content.
     */
    data class HostResource(
        @XmlAttribute val name: String,
        val properties: Map<String, String>,
        @XmlValue val value: String
    )

    class Host(
        @XmlAttribute val name: String,
        @XmlAttribute val ncpus: Int,
        @field:XmlElement(name = "status", namespace = "http://www.raldanor.com/2000/GRID") private val status: HostStatus,
        @field:XmlElement(name = "resource", namespace = "http://www.raldanor.com/2000/GRID") private val resources: List<HostResource>,
        @field:XmlElement(name = "job-slots", namespace = "http://www.raldanor.com/2000/GRID") private val jobSlots: Int,
        @field:XmlElement(name = "usage", namespace = "http://www.raldanor.com/2000/GRID") private val usage: HostUsage,

        ) {
        @XmlAttribute
        private val type: String = "hpc"
    }

    /**
     * Marshals the whole tree, starting from this root, through the shared Utils helper.
     */
    fun marshalToXml(): String {
        return Utils.marshalToXml(this)
    }
}
