/*
 * Has the cluster manager update the cluster named by the environment's cluster id and return its
 * data. That single ClusterData is then wrapped in a one-element ClusterList and marshalled to
 * XML.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.ClusterData
import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import com.raldanor.plugin.hpc.service.Utils

class UpdateAndGetClusterDataAction : Action<String> {

    override fun execute(env: HpcEnvironment): String {
        val cluster = env.clusterManager().updateAndGetClusterData(env.clusterId())
        return Utils.marshalToXml(clusterList(listOf(cluster)))
    }


    private fun clusterList(clusterDatum: List<ClusterData>) =
        ClusterList(clusterDatum)
}
