/*
 * Turns a cluster name, a cluster label and a list of JobInfo records into an XML "job-list"
 * document. At construction each JobInfo is copied into a DetailedJob, whose Time, Parallel and
 * Status objects are built from the job's raw fields, so every output value is fixed before
 * marshalling. Calling marshalToXml then hands the whole tree to Utils.marshalToXml. The factory
 * method named in the type annotation gives JAXB a way to build its model without a no-argument
 * constructor.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.JobInfo
import com.raldanor.plugin.hpc.common.model.JobStatus
import com.raldanor.plugin.hpc.common.model.StringRange
import com.raldanor.plugin.hpc.service.Utils
import java.time.Instant
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlElementWrapper
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType
import javax.xml.bind.annotation.XmlValue

@XmlRootElement(name = "job-list", namespace = "http://www.raldanor.com/2000/GRID")
@XmlType(factoryMethod = "createInstanceJAXB")
class DetailedJobList(cluster: String, clusterLabel: String, jobs: List<JobInfo>) {

    /**
     * This method will never be called. There only to make JAXB happy
     */
    private companion object {
        @JvmStatic private fun createInstanceJAXB(): DetailedJobList? {
            TODO("implement it if you need unmarshalling")
        }
    }

    /**
     * A null job becomes an empty list, so the document then has no job elements at all.
     */
    constructor(cluster: String, clusterLabel: String, job: JobInfo?) : this(cluster, clusterLabel, listOfNotNull(job))

    /**
     * Every root element carries the constant type attribute "hpc"; each DetailedJob has its own
     * copy of the same value.
     */
    @XmlAttribute @Suppress("UNUSED") private val type = "hpc"
    @XmlAttribute @Suppress("UNUSED") val cluster = cluster

    /**
     * Mapped eagerly, so later changes to the incoming list do not reach the XML; each entry
     * becomes one repeated "job" element.
     */
    @XmlElement(name = "job", namespace = "http://www.raldanor.com/2000/GRID")
    @Suppress("UNUSED") private val jobs = jobs.map {

        fun JobInfo.toDetailedJob() = DetailedJob(
            id = jobId ?: "app://${applicationId}",
            name = jobName,
            owner = owner,
            project = project,
            queue = queue,
            clusterId = clusterId,
            spoolerUri = spoolerUri,
            clusterName = clusterLabel,
            totalCpuUsage = totalCpuUsage,
            memoryUsage = memoryUsage,
            swapUsage = swapUsage,
            executionHost = executionHost,
            submissionTime = Time(submissionTime?.let { ZonedDateTime.ofInstant(Instant.ofEpochMilli(it), ZoneOffset.UTC) }),
            executionTime = Time(executionTime?.let { ZonedDateTime.ofInstant(Instant.ofEpochMilli(it), ZoneOffset.UTC) }),
            parallel = Parallel(StringRange(totalCpuUsage, totalCpuUsage)),
            account = account,
            executionDirectory = executionDirectory,
            reasons = reasons,
            status = Status(status),
            location = "AWS Cloud"
        )

        it.toDetailedJob()
    }

    /**
     * Renders as an element with grid and ef attributes and the plain status as its text.
     */
    data class Status(@XmlAttribute val grid: String, @XmlAttribute val ef: String, @XmlValue val status: String) {
        constructor(s: JobStatus) : this(s.gridStatus, s.efStatus, s.status)
    }

    /**
     * min and max become attributes; in this file they are filled from a StringRange whose start
     * and end are both totalCpuUsage.
     */
    data class Parallel(@XmlAttribute val min: String, @XmlAttribute val max: String) {
        constructor(range: ClosedRange<String>) : this(range.start, range.endInclusive)
    }

    /**
     * The constructor properties are bound through their fields, so the element names and
     * namespaces set here decide the XML. An element's name is the property name unless one is
     * given.
     */
    data class DetailedJob(
        @XmlAttribute val id: String,
        @field:XmlElement(namespace = "http://www.raldanor.com/2000/GRID") val name: String,
        @field:XmlElement(namespace = "http://www.raldanor.com/2000/GRID") val owner: String,
        @field:XmlElement(name = "account", namespace = "http://www.raldanor.com/2000/GRID") val project: String,
        @field:XmlElement(namespace = "http://www.raldanor.com/2000/GRID") val queue: String,
        @field:XmlElement(name = "cluster-id", namespace = "http://www.raldanor.com/2000/GRID") val clusterId: String,
        @field:XmlElement(name = "spooler-uri", namespace = "http://www.raldanor.com/2000/GRID") val spoolerUri: String,
        @field:XmlElement(namespace = "http://www.raldanor.com/2000/GRID") val clusterName: String,
        @field:XmlElement(name = "total-cpu-usage", namespace = "http://www.raldanor.com/2000/GRID") val totalCpuUsage: String,
        @field:XmlElement(name = "memory-usage", namespace = "http://www.raldanor.com/2000/GRID") val memoryUsage: String,
        @field:XmlElement(name = "swap-usage", namespace = "http://www.raldanor.com/2000/GRID") val swapUsage: String,
        @field:XmlElement(name = "execution-host", namespace = "http://www.raldanor.com/2000/GRID") val executionHost: String,
        @field:XmlElement(name = "submission-time", namespace = "http://www.raldanor.com/2000/GRID") val submissionTime: Time,
        @field:XmlElement(name = "execution-time", namespace = "http://www.raldanor.com/2000/GRID") val executionTime: Time,
        @field:XmlElement(namespace = "http://www.raldanor.com/2000/GRID") val parallel: Parallel,
        @field:XmlElement(namespace = "http://www.raldanor.com/2000/GRID") val account: String,
        @field:XmlElement(name = "execution-directory", namespace = "http://www.raldanor.com/2000/GRID") val executionDirectory: String,
        @XmlElementWrapper(namespace = "http://www.raldanor.com/2000/GRID")
        @field:XmlElement(name = "reason", namespace = "http://www.raldanor.com/2000/GRID")
        val reasons: List<String>,
        @field:XmlElement(namespace = "http://www.raldanor.com/2000/GRID") val status: Status,
        @field:XmlElement(namespace = "http://www.raldanor.com/2000/GRID") val location: String
    ) {
        // Declared in the class body rather than the constructor, so it is always "hpc" and is not
        // part of the constructor arguments.
        @XmlAttribute val type: String = "hpc"
    }

    /**
     * Splits one timestamp into separate year, month, day, hour and minute attributes, with the
     * full local date-time as the element text.
     */
    data class Time(
        @XmlAttribute val year: String,
        @XmlAttribute val month: String,
        @XmlAttribute val day: String,
        @XmlAttribute val hour: String,
        @XmlAttribute val minute: String,
        @XmlValue val time: String
    ) {
        /**
         * Null yields empty strings for every attribute and the text. The pattern "HH" is
         * hour-of-day 0-23, so midnight prints as "00". Example: epoch 0 ms gives year "1970",
         * month "01", day "01", hour "00", minute "00", text "1970-01-01T00:00:00".
         */
        constructor(time: ZonedDateTime?) : this(
            time?.format(DateTimeFormatter.ofPattern("yyyy")) ?: "",
            time?.format(DateTimeFormatter.ofPattern("MM")) ?: "",
            time?.format(DateTimeFormatter.ofPattern("dd")) ?: "",
            time?.format(DateTimeFormatter.ofPattern("HH")) ?: "",
            time?.format(DateTimeFormatter.ofPattern("mm")) ?: "",
            time?.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME) ?: ""
        )
    }

    /**
     * Marshals this instance as it stands. There is no matching unmarshal path, since the factory
     * method is never meant to run.
     */
    fun marshalToXml(): String = Utils.marshalToXml(this)
}
