/*
 * Names one host resource and its value, with properties defaulting to empty.
 */
package com.raldanor.plugin.hpc.common.model

data class HostResource(val name: String, val value: String, val properties: Map<String, String> = mapOf())
