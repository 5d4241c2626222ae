/*
 * Binds JobStatus columns to JSON text through the generic Gson-based handler.
 */
package com.raldanor.plugin.hpc.storage.mybatis

import com.raldanor.plugin.hpc.common.model.JobStatus

class JobStatusTypeHandler : JsonTypeHandler<JobStatus>(JobStatus::class.java)
