/*
 * Holds a finished process's captured standard output, standard error and exit code.
 */
package com.raldanor.plugin.hpc.clustermanager.backend

data class ShellCommandResult(val stdout: String, val stderr: String, val exitValue: Int)
