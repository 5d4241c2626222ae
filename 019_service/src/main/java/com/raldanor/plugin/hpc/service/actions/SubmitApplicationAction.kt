/*
 * Starts an application from the request environment and then redirects to the spooler page. The
 * value of submitCluster serves as the rule id. That rule id, the spooler details, the job fields
 * and the HPC properties go into one ApplicationInput, which is handed to the application manager.
 * The redirect carries the URL-encoded spooler URI.
 */
package com.raldanor.plugin.hpc.service.actions

import com.ef.EFRedirect
import com.raldanor.plugin.hpc.common.model.ApplicationInput
import com.raldanor.plugin.hpc.common.model.JobInputData
import com.raldanor.plugin.hpc.common.model.SpoolerInputData
import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import java.net.URLEncoder
import org.w3c.dom.Element

class SubmitApplicationAction : Action<Element> {

    override fun execute(env: HpcEnvironment) : Element {
        val ruleId = env.submitCluster()

        val spoolerDetails = env.applicationSpooler()
        // Without an EF_USER property the user falls back to efnobody.
        val efUser = env.properties()["EF_USER"] as String?
        val applicationInput = ApplicationInput(
            ruleId,
            efUser ?: "efnobody",
            SpoolerInputData(spoolerDetails.uri, env.spoolerName(), spoolerDetails.path, spoolerDetails.allMetadata),
            JobInputData(env.queue(), env.jobname(), env.project(), env.stdout(), env.stderr(), env.resource(), env.host(), env.submitopts(), env.commandType(), env.command(), env.input()),
            env.hpcProperties()
        )
        env.applicationManager().start(applicationInput)
        // Encoding keeps characters in the URI such as & or = from breaking the redirect's query
        // string.
        val encodedSpooler = URLEncoder.encode(spoolerDetails.uri, "UTF-8")
        return EFRedirect("?_uri=//com.raldanor.system/show.spooler&_spooler=" + encodedSpooler).toElement()
    }
}
