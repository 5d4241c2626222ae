/*
 * Describes a service hosted by an agent, with its spooler, actions, options, metadata and ACL
 * rules.
 */
package com.raldanor.model.service

interface ServiceInfo {
    val serviceId: String
    val name: String?
    val agentId: String
    val authority: String
    val ttl: Long

    /**
     * For agentId a1 and serviceId s1 this gives //a1/s1.
     */
    fun uri() = "//$agentId/$serviceId"

    val spooler: SpoolerInfo
    val actions: Map<String, ActionInfo>
    val options: Map<String, OptionInfo>
    val metadata: Map<String, MetadataInfo>
    val aclInfo: List<ApplyACLInfo>

    fun canLive(): Boolean
}
