/*
 * Lists a job's spooler files at a path and returns them as an XML string. execute fetches the
 * list from the cluster manager's browseRspooler, and toXml wraps it in FileManagerItems with the
 * vroot, path and sort key before marshalling.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.SpoolerFileInfo
import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import com.raldanor.plugin.hpc.service.Utils

class BrowseRspoolerAction : Action<String> {

    /**
     * The sort key is read twice: once for browseRspooler's ordering and once so the XML records
     * which order was used.
     */
    override fun execute(env: HpcEnvironment) = toXml(
            vroot = env.vroot(),
            path = env.path(),
            files = env.clusterManager().browseRspooler(env.jobId(), env.path(), env.sortBy()),
            sortBy = env.sortBy())

    private fun toXml(
            vroot: String,
            path: String,
            files: List<SpoolerFileInfo>,
            sortBy: String): String =
            FileManagerItems(
                    vroot = vroot,
                    path = path,
                    sortBy = sortBy,
                    items = files)
                    .let(Utils::marshalToXml)
}
