/*
 * Builds an XML description of one stored cluster for display. execute loads the cluster by ID,
 * parses its JSON options string into a map, and passes both to Cluster's secondary constructor.
 * That constructor maps the cluster fields onto XML attributes and, for the "pc_slurm" backend,
 * adds a console link to the CloudFormation stack. Utils.marshalToXml then turns the Cluster into
 * the returned string.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.ClusterData
import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import com.raldanor.plugin.hpc.service.Utils
import com.google.gson.Gson
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType
import javax.xml.bind.annotation.XmlValue
import kotlin.jvm.JvmStatic

class ClusterInfoAction : Action<String> {

    override fun execute(env: HpcEnvironment): String {
        val cluster = env.storage().findCluster(env.clusterId())
        @Suppress("unchecked_cast")
        val optionsMap = Gson().fromJson(cluster.options, HashMap::class.java) as Map<String, String>
        return Cluster(cluster, optionsMap)
                .let(Utils::marshalToXml)
    }

    /**
     * JAXB needs a way to create instances, and this class has no no-arg constructor, so the
     * factory method is named instead; only marshalling is used.
     */
    @XmlType(factoryMethod = "createInstanceJAXB")
    @XmlRootElement(name = "cluster", namespace = "http://www.raldanor.com/2000/GRID")
    class Cluster(
            @XmlAttribute private val id: String,
            @XmlAttribute private val type: String,
            @XmlAttribute private val location: String = "AWS Cloud",
            @XmlAttribute private val queues: String,
            @XmlAttribute private val scheduler: String,
            @XmlAttribute private val status: String,
            @XmlAttribute private val userGroups: String,
            @XmlAttribute private val userMode: String,
            @XmlAttribute private val link: String,
            @XmlAttribute private val infoMessage: String,
            @XmlValue private val name: String) {

        /**
         * Fills the attributes from stored data: type is always "hpc", and location keeps its
         * default. For "pc_slurm", link is the stack URL. infoMessage is set only when that URL is
         * empty, meaning the options lacked a stack ARN or region, so the user is pointed to the
         * console instead.
         */
        constructor(
                cluster: ClusterData,
                optionsMap: Map<String, String>) :
                this(id = cluster.id,
                        type = "hpc",
                        queues = cluster.queues.joinToString(),
                        scheduler = cluster.scheduler,
                        status = cluster.state.name,
                        userGroups = cluster.acl.select.joinToString(),
                        userMode = cluster.remoteUserMapper.description(),
                        link = if (cluster.backendName == "pc_slurm") parallelClusterStackLink(optionsMap) else "",
                        infoMessage = if (cluster.backendName == "pc_slurm" && parallelClusterStackLink(optionsMap) == "")
                            "Use this ID to check for potential errors in the build of your cluster " +
                                    "by going into your AWS console and checking the CloudFormation stack with the same name."
                        else
                            "",
                        name = cluster.label)

        companion object {
            // @JvmStatic makes this a real static method so JAXB can find it; calling it throws
            // NotImplementedError.
            @JvmStatic
            private fun createInstanceJAXB(): Cluster = TODO("implement it if you need unmarshalling")

            private fun parallelClusterStackLink(optionsMap: Map<String, String>): String {
                // GovCloud and the two China regions use their own console hosts; every other
                // region gets its own subdomain under console.aws.amazon.com.
                fun awsConsoleEndpoint(region: String) = when (region) {
                    "us-gov-east-1", "us-gov-west-1" -> "https://$region.console.amazonaws-us-gov.amazon.com"
                    "cn-north-1" -> "https://console.amazonaws.cn"
                    "cn-northwest-1" -> "https://cn-northwest-1.console.amazonaws.cn"
                    else -> "https://$region.console.aws.amazon.com"
                }

                val stackArn = optionsMap["cloudformationStackArn"] ?: return ""
                val region = optionsMap["region"] ?: return ""

                val endpoint = awsConsoleEndpoint(region)
                return "$endpoint/cloudformation/home?region=$region#/stacks/stackInfo?stackId=$stackArn"
            }
        }

    }

}
