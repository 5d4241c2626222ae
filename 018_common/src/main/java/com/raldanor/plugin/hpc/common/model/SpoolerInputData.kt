/*
 * Immutable value grouping a spooler input's URI, name, path and string metadata.
 */
package com.raldanor.plugin.hpc.common.model

data class SpoolerInputData(
    val uri: String,
    val name: String,
    val path: String,
    val metadata: Map<String, String>
)
