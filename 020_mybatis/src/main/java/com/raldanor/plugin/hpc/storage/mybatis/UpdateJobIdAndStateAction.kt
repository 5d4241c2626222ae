/*
 * Sets an application's job id and state, subject to the allowed source states, and returns the
 * mapper's row count as is. Callers decide what zero means, and no event is written. Only the
 * application's id is used.
 */
package com.raldanor.plugin.hpc.storage.mybatis

import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.ApplicationState

internal class UpdateJobIdAndStateAction (
    private val application: ApplicationData,
    private val jobId: String,
    private val state: ApplicationState,
    private val from: List<ApplicationState>
) : (HpcStorageMapper) -> Int {

    override fun invoke(it: HpcStorageMapper): Int {
        return it.updateApplicationJobIdAndState(application.id, jobId, state, from)
    }

}
