/*
 * Immutable data class holding a job's queue, command, output paths and options as plain strings.
 */
package com.raldanor.plugin.hpc.common.model

/**
 * Only jobName and input must be passed; every other property defaults to an empty string.
 */
data class JobInputData(
      val queue: String = ""
    , val jobName: String
    , val project: String = ""
    , val stdout: String = ""
    , val stderr: String = ""
    , val resource: String = ""
    , val host: String = ""
    , val submitopts: String = ""
    , val commandType: String = ""
    , val command: String = ""
    , val input: String
)
