/*
 * Returns the event time, or null, recorded for an application reaching the given state, matched
 * by the APPLICATION entity name, the state name and the id.
 */
package com.raldanor.plugin.hpc.storage.mybatis

import com.raldanor.plugin.hpc.common.model.ApplicationState
import com.raldanor.plugin.hpc.common.model.Entity

internal class GetApplicationTransitionTimeTo(private val state: ApplicationState,
                                              private val applicationId: String): (HpcStorageMapper) -> Long? {
    override fun invoke(it: HpcStorageMapper) = it.eventTime(Entity.APPLICATION.name, state.name, applicationId)
}
