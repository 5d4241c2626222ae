package com.raldanor.plugin.hpc.clustermanager.backend.ssh

/**
 * Host address and private key file for ssh/scp.
 */
interface SshConnectionParams {
    fun getSshKey(): String
    fun getIp(): String
}
