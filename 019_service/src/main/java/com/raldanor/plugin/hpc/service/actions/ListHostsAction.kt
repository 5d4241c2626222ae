/*
 * Returns a cluster's hosts and ACL as XML. A blank cluster id from the environment falls back to
 * retrieveFirstClusterId. If that is null too, the list is built with id "-", an ALLOW ACL
 * selecting "admin-only" and no hosts, and the cluster manager is not called.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.common.model.AclData.AclPriority
import com.raldanor.plugin.hpc.common.model.HostData
import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment

class ListHostsAction : Action<String> {

    override fun execute(env: HpcEnvironment): String {
        val clusterId = env.clusterId().ifBlank { retrieveFirstClusterId(env.storage()) }
        return execute(env, clusterId).marshalToXml()
    }


    private fun execute(env: HpcEnvironment, clusterId: String?): HostList {
        val id = clusterId ?: "-"
        val acl = let {
            clusterId?.let {
                env.clusterManager().describeCluster(it).acl
            } ?: AclData(AclPriority.ALLOW, listOf("admin-only"))
        }
        val hosts = clusterId?.let {
            // A null host list from the manager is treated as empty.
            env.clusterManager().listHosts(it) ?: listOf<HostData>()
        } ?: listOf<HostData>()
        return hostList(id, acl, hosts)
    }

    private fun hostList(clusterId: String, acl: AclData, hosts: List<HostData>): HostList =
            HostList(clusterId, acl, hosts)
}
