/*
 * Marshals a list of clusters into a cluster-list XML root. The constructor maps each ClusterData
 * to an ApplyACL holding its ACL priority and selection plus a nested Cluster with the summary
 * attributes. No options or console links are included.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.ClusterData
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType
import kotlin.jvm.JvmStatic

/**
 * JAXB is pointed at a factory because the class has no no-arg constructor; the factory is never
 * meant to run.
 */
@XmlType(factoryMethod = "createInstanceJAXB")
@XmlRootElement(name = "cluster-list", namespace = "http://www.raldanor.com/2000/GRID")
class ClusterList(clusters: List<ClusterData>) {

    /**
     * Each cluster is wrapped in its own apply-acl element in the RaldaNor namespace. The nested
     * cluster element is in the GRID namespace.
     */
    @XmlElement(name = "apply-acl", namespace = "http://www.raldanor.com/2000/RaldaNor")
    private val acl = clusters.map {
        // The priority is the enum name in lower case, and select joins the ACL entries with ", ".
        // The same joined string also appears as the cluster's userGroups.
        ApplyACL(
                priority = it.acl.priority.name.toLowerCase(),
                select = it.acl.select.joinToString(),
                cluster = Cluster(
                        id = it.id,
                        type = "hpc",
                        name = it.label,
                        queues = it.queues.joinToString(),
                        scheduler = it.scheduler,
                        status = it.state.name,
                        userGroups = it.acl.select.joinToString()))
    }

    companion object {
        @JvmStatic
        private fun createInstanceJAXB(): ClusterList = TODO("implement it if you need unmarshalling")
    }

    data class ApplyACL(
            @XmlAttribute private val priority: String,
            @XmlAttribute private val select: String,
            @field:XmlElement(namespace = "http://www.raldanor.com/2000/GRID") private val cluster: Cluster)

    /**
     * location is not set by ClusterList, so every entry is written with "AWS Cloud".
     */
    data class Cluster(
            @XmlAttribute private val id: String,
            @XmlAttribute private val type: String,
            @XmlAttribute private val name: String,
            @XmlAttribute private val location: String = "AWS Cloud",
            @XmlAttribute private val queues: String,
            @XmlAttribute private val scheduler: String,
            @XmlAttribute private val status: String,
            @XmlAttribute private val userGroups: String)

}
