/*
 * Holds one cluster's queues in the form that Utils marshals to a GridML queue-list. The cluster
 * id and the type "hpc" become attributes of the list, and each QueueData becomes a queue element
 * with its name and type as attributes and its status and job counts as child elements.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.QueueData
import com.raldanor.plugin.hpc.service.Utils
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

/**
 * The GridML queue list of one cluster. Marshalling only: the JAXB factory throws.
 */
@XmlRootElement(name = "queue-list", namespace = "http://www.raldanor.com/2000/GRID")
@XmlType(factoryMethod = "createInstanceJAXB")
class QueueList(clusterId: String, queues: List<QueueData>) {

    @XmlAttribute @Suppress("UNUSED") private val type = "hpc"
    @XmlAttribute @Suppress("UNUSED") private val cluster = clusterId

    /**
     * Each queue becomes a queue element in the GRID namespace.
     */
    @XmlElement(name = "queue", namespace = "http://www.raldanor.com/2000/GRID")
    @Suppress("UNUSED") private val queues = queues.map {
        // totalJobs goes into the jobs element, and pending, running and suspended go into their
        // own elements.
        Queue(it.name, it.status, it.totalJobs, it.jobPending, it.jobRunning, it.jobSuspended)
    }

    /**
     * The element names follow XML style, such as job-pending for jobPending. The status and jobs
     * elements use the property names.
     */
    class Queue(
        @field:XmlAttribute val name: String,
        @field:XmlElement(namespace = "http://www.raldanor.com/2000/GRID") val status: String,
        @field:XmlElement(namespace = "http://www.raldanor.com/2000/GRID") val jobs: Int,
        @field:XmlElement(name = "job-pending", namespace = "http://www.raldanor.com/2000/GRID") val jobPending: Int,
        @field:XmlElement(name = "job-running", namespace = "http://www.raldanor.com/2000/GRID") val jobRunning: Int,
        @field:XmlElement(name = "job-suspended", namespace = "http://www.raldanor.com/2000/GRID") val jobSuspended: Int
    ) {
        @field:XmlAttribute @Suppress("UNUSED") val type: String = "hpc"

        private companion object {
            /**
             * This factory throws, so reading XML back into a Queue fails.
             */
            @JvmStatic private fun createInstanceJAXB(): Queue = TODO("implement it if you need unmarshalling")
        }
    }

    private companion object {
        @JvmStatic private fun createInstanceJAXB(): QueueList = TODO("implement it if you need unmarshalling")
    }

    /**
     * Marshals this list through Utils.marshalToXml.
     */
    fun marshalToXml(): String = Utils.marshalToXml(this)
}
