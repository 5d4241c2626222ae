/*
 * Failure holding a command's stdout, stderr and cause, all in its message.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.ssm

class CommandFailureException(val output: String, val error: String, val rootCause: Throwable)
    : Exception("Stdout: $output Stderr: $error", rootCause)
