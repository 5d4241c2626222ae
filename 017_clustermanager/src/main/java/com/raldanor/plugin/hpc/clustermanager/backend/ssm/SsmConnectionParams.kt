package com.raldanor.plugin.hpc.clustermanager.backend.ssm

/**
 * The instance SSM commands run on, and the role assumed with the named local profile to send them.
 */
interface SsmConnectionParams {
    val profileName: String
    val region: String
    val instanceId: String
    val ssmRoleArn: String
}
