/*
 * Carries a cluster rule's id, label, type, ACL and raw options string.
 */
package com.raldanor.plugin.hpc.common.model

data class ClusterRuleData(
    val id: String,
    val label: String,
    val type: String,
    val acl: AclData,
    val options: String
)
