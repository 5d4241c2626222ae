/*
 * Holds one policy statement; equals, hashCode and copy ignore Sid, declared in the body.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.aws

data class PolicyStatement(
    val Effect: PolicyEffect,
    val Action: List<String>,
    val Condition: Pair<String, Pair<String, Any>>? = null,
    val Resource: List<String>
) {
    var Sid: String? = null
}
