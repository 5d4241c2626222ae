package com.raldanor.plugin.hpc.service.parallelcluster

import com.ef.AbstractScriptlet
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment
import com.raldanor.plugin.hpc.service.Runner
import com.raldanor.plugin.hpc.service.parallelcluster.actions.CopyDataFromLocalAction
import org.w3c.dom.Element

class ParallelClusterService(scriptletEnvironment: ScriptletEnvironment): AbstractScriptlet(scriptletEnvironment) {
    fun copyDataFromLocal(applicationId: String): Element {
        // Each call builds a fresh action for this application id and hands it to the runner with
        // the RaldaNor context.
        return Runner.ElementRunner.run(raldanor(), CopyDataFromLocalAction(applicationId))
    }
}
