/*
 * Immutable pairing of a template's id and name with string-keyed string options.
 */
package com.raldanor.plugin.hpc.common.model

data class TemplateData(
  val id: String,
  val name: String,
  val options: Map<String, String>
)
