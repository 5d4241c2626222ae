/*
 * Runs an AWS command as a given user by merging credentials with the command text and passing
 * them to the hpc.actions run.aws.command action, logging the response at debug level.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.aws

import com.raldanor.plugin.hpc.common.api.ServiceExecutor
import org.apache.avalon.framework.logger.Logger

class AwsCommandExecutor(private val log: Logger, private val serviceExecutor: ServiceExecutor) {

    private fun execute(user: String, parameters: Map<String, String>) {

        val response = serviceExecutor.executeAsUser(
            user,
            "\${EF_ROOT}/plugins/hpc/lib/xml/hpc.actions.xml",
            "//hpc.actions/run.aws.command",
            parameters
        )

        log.debug("result: $response")
    }

    fun execute(user: String, credentials: Map<String,String>, command: String) {
        // Map plus lets the right side win, so a credential keyed "command" is replaced by the
        // command text.
        execute(user, credentials + ("command" to command))
    }
}
