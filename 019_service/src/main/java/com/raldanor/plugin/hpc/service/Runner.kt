/*
 * Runs an Action against an HpcEnvironment only when the grid configuration lists hpc among its
 * grid managers. It converts the outcome to either an XML string or a DOM Element, depending on
 * which runner object is used. run loads the grid .conf properties, checks EF_GRID_MANAGERS,
 * builds the environment from the scriptlet environment and times the action. Exceptions are
 * logged and turned into EFError results, and a disabled plugin yields an "ok" success.
 */
package com.raldanor.plugin.hpc.service

import com.ef.EFError
import com.ef.EFSuccess
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment
import com.raldanor.common.utils.log.Log
import com.raldanor.plugin.hpc.container.DefaultPluginContainer
import com.raldanor.util.RaldaNorPluginProperties
import org.w3c.dom.Element
import java.io.File
import java.util.Properties

sealed class Runner<T> {
    fun run(raldanor: ScriptletEnvironment, action: Action<T>) : T {
        val started = System.currentTimeMillis()
        val log: Log = raldanor.getLog("hpc")
        log.debug("Running ${action.javaClass}")
        try {
            // Loads properties for "grid" from the EF_ROOT and EF_CONF_ROOT locations, keeping
            // only files whose name ends in "conf". A failure here lands in the outer catch.
            val propFiles: Properties = raldaNorPluginProperties().getProperties(raldanor.environment.getProperty("EF_ROOT"), raldanor.environment.getProperty("EF_CONF_ROOT"), "grid") { file: File -> file.name.endsWith("conf") }
            val efGridManagers: String = propFiles.getProperty("EF_GRID_MANAGERS", "")
            // This is a substring test, so "lsf,hpc" enables the plugin, and so does any value
            // with "hpc" inside a longer word; an empty or unset value does not.
            if (efGridManagers.isNotEmpty() && efGridManagers.contains("hpc")) {
                try {
                    // use closes the environment after the action, whether it returns or throws.
                    // Failures while constructing or closing it are caught by the inner catch as
                    // well.
                    HpcEnvironment(DefaultPluginContainer(raldanor), HpcScriptletProperties(raldanor)).use { env ->
                        val object0 = action.execute(env)
                        log.debug("MONITORING: ${action.javaClass} executed in ${System.currentTimeMillis() - started} msec with outcome SUCCESS")
                        return object0
                    }
                } catch (e: Exception) {
                    log.debug("MONITORING: ${action.javaClass} executed in ${System.currentTimeMillis() - started} msec with outcome FAILURE, exception ${e::class} and error message ${e.message}")
                    log.error("Cannot execute action ${action.javaClass}", e)
                    // Action failures are answered here, so the outer catch reports mainly
                    // failures that happen before this block, such as loading the configuration.
                    return error(EFError(e))
                }
            } else {
                log.debug("MONITORING: ${action.javaClass} was not executed as hpc plugin is disabled")
            }
        } catch (e: Exception) {
            log.error("Unable to load grid configuration files", e)
            return error(EFError(e))
        }

        // Reached only when the hpc check fails, because both branches of the inner try return.
        return success(EFSuccess("ok"))
    }

    fun error(efError: EFError): T {
        // The sealed class has exactly these two objects, so the when is exhaustive, and the
        // unchecked cast matches T for each runner.
        return when(val runner = this) {
            is StringRunner -> efError.toXMLString()
            is ElementRunner -> efError.toElement()
        } as T
    }

    /**
     * StringRunner returns EFSuccess.toString(), while ElementRunner returns its DOM Element form.
     */
    fun success(efSuccess: EFSuccess): T {
        return when(val runner = this) {
            is StringRunner -> efSuccess.toString()
            is ElementRunner -> efSuccess.toElement()
        } as T
    }

    private fun raldaNorPluginProperties(): RaldaNorPluginProperties = RaldaNorPluginProperties
    object StringRunner : Runner<String>()
    object ElementRunner : Runner<Element>()
}
