/*
 * Copies the named job files into a destination path through the cluster manager, using the
 * environment's spooler dir, then returns an XML success element.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import org.w3c.dom.Element

class CopyToLocalSpoolerAction : Action<Element> {

    override fun execute(env: HpcEnvironment): Element {
        env.clusterManager()
                .copyToLocalSpooler(
                        jobId = env.jobId(),
                        paths = env.fileNames(),
                        dstPath = env.path(),
                        xSpoolerDir = env.spoolerDir())
        // Reached only if copyToLocalSpooler returns normally; the message does not depend on what
        // was copied.
        return success("Data successfully copied to local spooler")
    }

}
