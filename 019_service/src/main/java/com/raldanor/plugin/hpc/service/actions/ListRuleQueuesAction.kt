/*
 * Produces the XML queue list for one rule, using the environment's rule id or the first rule
 * found in storage when it is blank. Queues come from the cluster manager, are tagged with a
 * cluster id, wrapped in a QueueList and marshalled through the shared Utils helper.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.QueueData
import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import com.raldanor.plugin.hpc.service.Utils

class ListRuleQueuesAction : Action<String> {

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
        val queueList = env.clusterManager().listRuleQueues(ruleId)
        // The first queue names the cluster; an empty queue list gives "unknown".
        val clusterId = queueList.firstOrNull()?.clusterId ?: "unknown"
        return Utils.marshalToXml(queueList(clusterId, queueList))
    }

    // *********************************************************************************************
    // FACTORY
    // *********************************************************************************************

    private fun queueList(clusterId: String, queueList: List<QueueData>) =
            QueueList(clusterId, queueList)

}
