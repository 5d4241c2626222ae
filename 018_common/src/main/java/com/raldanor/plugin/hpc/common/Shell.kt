package com.raldanor.plugin.hpc.common

import org.apache.avalon.framework.logger.Logger

/**
 * Writes bash scripts: a command as a script, environment variables as export lines, and a script
 * that sets an environment and then runs another script.
 */
class Shell(private val log: Logger) {

    fun generateBashCommandScript(command: String): String = "#!/bin/bash\n$command\n"

    fun generateEnvScript(environment: Map<String, String>): String =
        environment.entries.joinToString("") { "export ${it.key}=${quote(it.value)}\n" }

    /**
     * Exports the entries that filter keeps, then runs scriptPath in place of this script.
     */
    fun generateScriptWithEnv(scriptPath: String, environment: Map<String, String>,
                              filter: (Map.Entry<String, String>) -> Boolean): String {
        val kept = environment.filter(filter)
        log.debug("Script for $scriptPath exports ${kept.size} of ${environment.size} variables")
        return "#!/bin/bash\n" + generateEnvScript(kept) +
                "chmod u+x ${quote(scriptPath)}\nexec ${quote(scriptPath)}\n"
    }

    private fun quote(value: String) = "'" + value.replace("'", "'\\''") + "'"
}
