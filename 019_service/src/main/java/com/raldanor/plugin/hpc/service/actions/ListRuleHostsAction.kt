/*
 * Produces the XML host list for one rule, using the environment's rule id or the first rule found
 * in storage when it is blank. The hosts come from the cluster manager; the cluster of the first
 * host selects whose ACL is described, and id, ACL and hosts are wrapped in a HostList and
 * marshalled.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.common.model.HostData
import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment

class ListRuleHostsAction : Action<String> {

    override fun execute(env: HpcEnvironment): String {
        val ruleId = env.ruleId()
        val safeRuleId = if (ruleId.isBlank()) {
            // if the rule id is blank, fall back to the first available rule.
            retrieveFirstRuleId(env.storage())
        } else {
            ruleId
        }
        return execute(env, safeRuleId)
    }

    private fun execute(env: HpcEnvironment, ruleId: String): String {
        val hostList = env.clusterManager().listRuleHosts(ruleId)
        // Only the first host is consulted, so when hosts span several clusters the output carries
        // the first one's id and ACL.
        val clusterId = hostList.firstOrNull()?.clusterId
        // An empty host list has no cluster, so the ACL falls back to ALLOW with the single entry
        // "admin-only" and the id becomes "unknown".
        val acl = clusterId?.let { env.clusterManager().describeCluster(clusterId).acl }
                ?: AclData(AclData.AclPriority.ALLOW, listOf("admin-only"))
        return hostList(clusterId ?: "unknown", acl, hostList).marshalToXml()
    }

    // *********************************************************************************************
    // FACTORY
    // *********************************************************************************************

    private fun hostList(clusterId: String, acl: AclData, hostList: List<HostData>) =
            HostList(clusterId, acl, hostList)
}
