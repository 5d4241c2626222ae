package com.raldanor.plugin.hpc.clustermanager.backend

import java.io.BufferedInputStream
import java.io.InputStream
import kotlin.concurrent.thread

object ShellCommand {

    /**
     * Executes a shell command with "bash -c" interpreter.
     */

    fun execBash(env: Map<String, String> = mapOf(), cmd: String): ShellCommandResult {
        // The whole cmd string goes to bash as a single argument, so bash does the word splitting,
        // quoting and expansion.
        return exec(env, "bash", "-c", cmd)
    }

    fun exec(env: Map<String, String> = mapOf(), vararg cmd: String): ShellCommandResult {

        // redirection of stderr to stdout is not made.

        val processBuilder = ProcessBuilder()
        // Entries are added on top of the inherited environment, replacing any variable with the
        // same name.
        processBuilder.environment().putAll(env)

        val process = processBuilder.command(*cmd).start()
        var error = ""
        val errorReader = thread { error = process.errorStream.readText() }
        val output = process.inputStream.readText()
        errorReader.join()
        process.waitFor()
        return ShellCommandResult(output, error, process.exitValue())
    }

    fun execAsync(env: Map<String, String> = mapOf(), vararg cmd: String) {

        val processBuilder = ProcessBuilder()
        processBuilder.environment().putAll(env)

        // Fire and forget: the process is neither waited on nor its output read.
        processBuilder.command(*cmd).start()
    }

    // Reads the whole stream as UTF-8 text and closes it.
    private fun InputStream.readText(): String =
        use { BufferedInputStream(it).bufferedReader(Charsets.UTF_8).readText() }

}
