/*
 * Asks the cluster manager for clusters that can be imported and returns them as an XML string.
 * The call passes the environment's cluster type, scheduler, profile name, region and role ARN.
 * Only the result map's keys reach the output, and its ClusterState values are dropped.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.ClusterState
import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import com.raldanor.plugin.hpc.service.Utils
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType
import kotlin.jvm.JvmStatic

class ListClustersToImportAction : Action<String> {

    override fun execute(env: HpcEnvironment): String {
        return Utils.marshalToXml(ListClusters(env.clusterManager().listClustersToImport(
                env.clusterType(),
                env.scheduler(),
                env.profileName(),
                env.region(),
                env.pclusterRoleArn()
        )
        ))
    }

    @XmlRootElement(name = "grid:clusters-to-import-list")
    @XmlType(factoryMethod = "createInstanceJAXB")
    class ListClusters(clusters: Map<String, ClusterState>) {

        /**
         * There is one element per map key, in map iteration order, each with type "hpc" and the
         * key as its id. An empty map gives an empty list element.
         */
        @XmlElement(name = "grid:cluster-to-import")
        private val clusters: List<Cluster> = clusters.map { Cluster(id = it.key) }

        data class Cluster(
            @XmlAttribute private val type: String = "hpc",
            @XmlAttribute private val id: String
        )
        companion object {
            /**
             * This throws, so JAXB can write these classes but cannot read them back.
             */
            @JvmStatic
            private fun createInstanceJAXB(): ListClusters {
                throw NotImplementedError("An operation is not implemented: implement it if you need unmarshalling")
            }
        }
    }
}
