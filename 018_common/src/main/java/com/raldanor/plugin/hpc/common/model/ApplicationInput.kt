/*
 * Groups the rule id, owner, spooler and job inputs with an environment map.
 */
package com.raldanor.plugin.hpc.common.model

data class ApplicationInput (
    val ruleId: String,
    val owner: String,
    val spooler: SpoolerInputData,
    val job: JobInputData,
    val environment: Map<String, String>
)
