package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

/**
 * The remote ls output could not be read; output is that output, detail the cause's message.
 */
class InvalidLsCommandException(message: String, val output: String, val detail: String? = null) :
    Exception(if (detail == null) message else "$message $detail")
