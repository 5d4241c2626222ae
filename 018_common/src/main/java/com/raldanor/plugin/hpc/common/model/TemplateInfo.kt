/*
 * Immutable pairing of a template's id and name with an ordered list of queue strings.
 */
package com.raldanor.plugin.hpc.common.model

data class TemplateInfo(
  val id: String,
  val name: String,
  val queues: List<String>
)
