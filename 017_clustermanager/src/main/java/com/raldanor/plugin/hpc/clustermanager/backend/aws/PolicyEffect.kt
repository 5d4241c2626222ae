/*
 * Gson writes each constant by name, giving "Allow" or "Deny".
 */
package com.raldanor.plugin.hpc.clustermanager.backend.aws

enum class PolicyEffect {
    Allow, Deny
}
