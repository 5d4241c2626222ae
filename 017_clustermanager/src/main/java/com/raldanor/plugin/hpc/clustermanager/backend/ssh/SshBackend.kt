/*
 * Runs scp and ssh as external processes against one remote host, reading the key and address from
 * the connection parameters on every call. Both calls log stdout and stderr at debug level, but
 * only ssh returns its stdout.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.ssh

import com.raldanor.plugin.hpc.clustermanager.backend.ShellCommand

import java.nio.file.Files
import java.nio.file.Paths

import org.apache.avalon.framework.logger.Logger

@Suppress("ConstructorParameterNaming")
class SshBackend(
        private val log: Logger,
        private val connectionParams: SshConnectionParams
) {

    fun scp(user: String, from: String, to: String) {
        val pemKey = connectionParams.getSshKey()
        val ipAddress = connectionParams.getIp()

        // The -r flag is added when the local source path is a directory, so whole trees can be
        // copied.
        val recursive = if (Files.isDirectory(Paths.get(from))) "-r" else ""

        // The key goes in with -i, and the destination has the form user@ip:path.
        val (stdout, stderr) =
                ShellCommand.exec(cmd = arrayOf("scp",
                        "-o", "StrictHostKeyChecking=no",
                        "-o", "UserKnownHostsFile=/dev/null",
                        "-i", pemKey, recursive, from, "$user@$ipAddress:$to"))

        log.debug("stdout $stdout, stderr $stderr")
    }

    /**
     * Stderr is only logged, so callers see only stdout.
     */
    fun ssh(user: String, command: String): String {
        val pemKey = connectionParams.getSshKey()
        val ipAddress = connectionParams.getIp()

        val (stdout, stderr) =
                ShellCommand.exec(cmd = arrayOf("ssh",
                        "-o", "StrictHostKeyChecking=no",
                        "-o", "UserKnownHostsFile=/dev/null",
                        "-i", pemKey, "$user@$ipAddress", command))

        log.debug("stdout $stdout, stderr $stderr")

        return stdout
    }
}
