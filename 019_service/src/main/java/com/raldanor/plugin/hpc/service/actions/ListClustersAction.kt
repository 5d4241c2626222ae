/*
 * Fetches the clusters from the cluster manager, wraps the list in ClusterList and marshals it to
 * an XML string through Utils.marshalToXml.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.ClusterData
import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import com.raldanor.plugin.hpc.service.Utils

class ListClustersAction : Action<String> {

    override fun execute(env: HpcEnvironment): String =
            Utils.marshalToXml(clusterList(env.clusterManager().listClusters()))

    private fun clusterList(clusterDataList: List<ClusterData>): ClusterList =
            ClusterList(clusterDataList)
}
