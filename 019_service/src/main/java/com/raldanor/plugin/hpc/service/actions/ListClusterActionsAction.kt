/*
 * Lists the actions the cluster manager allows for one cluster and returns them as XML item-action
 * fragments. Each ClusterAction is matched by name to a ClusterActionRenderer constant, which
 * supplies the item's id, display name and JavaScript call.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.ClusterAction
import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import com.raldanor.plugin.hpc.service.Utils
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

class ListClusterActionsAction : Action<String> {
    override fun execute(env: HpcEnvironment): String {
        val clusterId = env.clusterId()
        return env.clusterManager().listClusterActions(clusterId)
                .map { clusterActionRenderer(it).render(clusterId) }
                .joinToString(separator = "") { Utils.marshalToXml(it) }
    }

    /**
     * An action name with no matching renderer constant makes valueOf throw
     * IllegalArgumentException.
     */
    private fun clusterActionRenderer(clusterAction: ClusterAction): ClusterActionRenderer =
            ClusterActionRenderer.valueOf(clusterAction.name)

    /**
     * actionName defaults to id with its first letter capitalised, so "share" becomes "Share";
     * javascriptActionParameters quotes each argument and closes the call with ");".
     */
    enum class ClusterActionRenderer(
            private val id: String,
            private val actionName: String = id.capitalize(),
            private val javascriptActionParameters: (List<String>) -> String = {
                it.joinToString(", ", "(", ");", transform = { "'$it'" })
            },
            private val javascriptAction: String? = null
    ) {
        SHARE(id = "share", javascriptAction = "gridListClusters.goShareCluster"),
        DELETE(id = "delete", javascriptAction = "gridListClusters.goDeleteCluster"),
        RESTORE(id = "restore", javascriptAction = "gridListClusters.goRestoreCluster"),
        START(id = "start", javascriptAction = "gridListClusters.goStartCluster"),
        REFRESH(id = "refresh", javascriptAction = "gridListClusters.goUpdateCluster"),
        STOP(id = "stop", javascriptAction = "gridListClusters.goStopCluster"),
        RENAME(id = "rename", javascriptAction = "gridListClusters.goRenameCluster");

        // For SHARE and cluster c1 the JavaScript is
        // "gridListClusters.goShareCluster('ef-list-clusters', 'c1');"; a null javascriptAction
        // stays null.
        fun render(clusterId: String) =
                ClusterActionItem(
                        id,
                        actionName,
                        javascriptAction?.let { it + javascriptActionParameters(listOf("ef-list-clusters", clusterId)) }
                )
    }

    @Suppress("UNUSED")
    @XmlType(factoryMethod = "createInstanceJAXB")
    @XmlRootElement(
            name = "item-action",
            namespace = "http://www.raldanor.com/2000/RaldaNor"
    )
    /**
     * Annotations on the private fields let JAXB read them without getters; id becomes an
     * attribute, the other two child elements in their namespaces.
     */
    class ClusterActionItem(
            @field:XmlAttribute private val id: String,
            @field:XmlElement(namespace = "http://www.raldanor.com/2000/RaldaNor") private val name: String,
            @field:XmlElement(name = "invoke-javascript", namespace = "http://www.raldanor.com/2009/efactions") private val javascriptAction: String?
    ) {
        companion object {
            @JvmStatic
            private fun createInstanceJAXB(): ClusterActionItem = TODO("implement it if you need unmarshalling")
        }
    }
}
