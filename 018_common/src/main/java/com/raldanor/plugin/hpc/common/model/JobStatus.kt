package com.raldanor.plugin.hpc.common.model

/**
 * Data bean to incapsulate the status values
 * of a job.
 */
data class JobStatus(
      val gridStatus: String
    , val efStatus: String
    , val status: String
)
