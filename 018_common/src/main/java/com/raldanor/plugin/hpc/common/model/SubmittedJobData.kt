/*
 * Immutable record of one submitted job's identifiers, placement, timing, status and resource
 * usage.
 */
package com.raldanor.plugin.hpc.common.model

import com.raldanor.plugin.hpc.common.CurrentTime

/**
 * Defaults are evaluated per construction: jobId copies baseJobId, lastUpdatedTime takes
 * CurrentTime.millis() at creation, and parallel becomes a single-point range, so totalCpuUsage
 * "4" yields "4".."4".
 */
data class SubmittedJobData(

  val baseJobId: String,

  val jobId: String = baseJobId,
  val remoteUser: String,
  val project: String,
  val queue: String,
  val executionHost: String,
  val submissionTime: Long? = null,
  val executionTime: Long? = null,
  val lastUpdatedTime: Long = CurrentTime.millis(),
  val status: JobStatus,
  val totalCpuUsage: String,
  val memoryUsage: String,
  val swapUsage: String,
  val parallel: StringRange = StringRange(totalCpuUsage, totalCpuUsage),
  val account: String,
  val executionDirectory: String,
  val reason: String
)
