/*
 * Holds an access rule: an allow-or-deny priority plus a list of select strings, with two
 * predefined selector constants.
 */
package com.raldanor.plugin.hpc.common.model

data class AclData(val priority: AclPriority, val select: List<String>) {

    companion object {
        const val APPLICATIONS_ADMIN = "allow-to[applications:admin]"
        const val ADMIN_ONLY = "admin-only"
    }

    enum class AclPriority {
        ALLOW, DENY
    }
}
