package com.raldanor.plugin.hpc.common.api

/**
 * Runs portal services: sdfPath names the service file, xpath the service inside it.
 */
interface ServiceExecutor {
    /** Runs the service as the given portal user and returns its output. */
    fun executeAsUser(user: String, sdfPath: String, xpath: String, parameters: Map<String, String>): String?

    /** Schedules the service to run later, without waiting for it. */
    fun executeAsynchronously(sdfPath: String, xpath: String, parameters: Map<String, String>)
}
