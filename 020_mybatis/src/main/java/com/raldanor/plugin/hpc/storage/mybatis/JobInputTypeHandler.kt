/*
 * Binds JobInputData columns to JSON text through the generic Gson-based handler.
 */
package com.raldanor.plugin.hpc.storage.mybatis

import com.raldanor.plugin.hpc.common.model.JobInputData

class JobInputTypeHandler : JsonTypeHandler<JobInputData>(JobInputData::class.java)
