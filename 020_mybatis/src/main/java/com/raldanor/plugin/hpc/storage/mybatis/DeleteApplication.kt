package com.raldanor.plugin.hpc.storage.mybatis

import com.raldanor.plugin.hpc.common.model.Entity

internal class DeleteApplication(private val applicationId: String) : (HpcStorageMapper) -> Unit {
    /**
     * Events and SSM logs are selected by the APPLICATION entity name together with applicationId,
     * not by the id alone.
     */
    override fun invoke(it: HpcStorageMapper) {
        // cluster application itself
        it.deleteApplication(applicationId)
        // cluster app events
        it.deleteEvents(Entity.APPLICATION.name, applicationId)
        // cluster app SSM commands logs
        it.deleteSsmCommandLog(Entity.APPLICATION.name, applicationId)
        // cluster app jobs
        it.deleteJobsForApplication(applicationId)
    }
}
