/*
 * Builds an XML output fragment listing a cluster's hosts and ACL for chart rendering through an
 * XSL stylesheet. The public execute chooses the cluster id, then the private overload describes
 * that cluster, lists its hosts and marshals them into the fragment.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.common.model.HostData
import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment

class ListHostsStatusChartAction : Action<String> {

    override fun execute(env: HpcEnvironment): String {
        // A blank id from the environment falls back to the first stored cluster id, which may be
        // null.
        val clusterId = env.clusterId()
                .takeUnless { it.isBlank() }
            ?: retrieveFirstClusterId(env.storage())

        return execute(env, clusterId)
    }

    private fun execute(env: HpcEnvironment, clusterId: String?): String {
        // When there is no cluster, an empty output element is returned instead of calling
        // describeCluster.
        if (clusterId == null) {
            return "<ef:output xmlns:ef='http://www.raldanor.com/2000/RaldaNor'></ef:output>"
        }

        val cluster = env.clusterManager().describeCluster(clusterId)

        return """
            <ef:output xmlns:ef='http://www.raldanor.com/2000/RaldaNor'>
                ${hostList(clusterId, cluster.acl,env.clusterManager().listHosts(clusterId)).marshalToXml()}
                <?xml-stylesheet href='${env.efRoot()}/plugins/grid/lib/xsl/grid.list.hosts.chart.xsl' type='text/xsl'?>
            </ef:output>
        """.trimIndent()
    }

    private fun hostList(clusterId: String, acl: AclData, hosts: List<HostData>): HostList {
        val hosts = HostList(clusterId, acl, hosts)
        return hosts
    }
}
