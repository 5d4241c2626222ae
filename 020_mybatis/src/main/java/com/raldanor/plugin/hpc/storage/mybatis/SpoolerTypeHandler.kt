/*
 * Specializes JsonTypeHandler for SpoolerData by passing its class to the base handler.
 */
package com.raldanor.plugin.hpc.storage.mybatis

import com.raldanor.plugin.hpc.common.model.SpoolerData

class SpoolerTypeHandler : JsonTypeHandler<SpoolerData>(SpoolerData::class.java)
