/*
 * Specializes JsonTypeHandler for SubmittedJobData by passing its class to the base handler.
 */
package com.raldanor.plugin.hpc.storage.mybatis

import com.raldanor.plugin.hpc.common.model.SubmittedJobData

class SubmittedJobDataTypeHandler : JsonTypeHandler<SubmittedJobData>(SubmittedJobData::class.java)
