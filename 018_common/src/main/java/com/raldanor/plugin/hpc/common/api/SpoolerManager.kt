/*
 * Sets a spooler's status. The container stores it as the spooler's EF_SPOOLER_STATUS metadata.
 */
package com.raldanor.plugin.hpc.common.api

import com.raldanor.plugin.hpc.common.model.SpoolerStatus

interface SpoolerManager {
    fun setSpoolerStatus(spoolerUri: String, status: SpoolerStatus)
}
