/*
 * Builds and hands out the plug-in's parts for one host request: a logger, the merged settings,
 * database storage, the application and cluster managers, the backend factory, and adapters for
 * host services and spoolers. Every part except the two adapters is lazy and built on first use.
 * This lets managers built with this container ask it for one another while they are constructed.
 * The settings put the request environment over the hpc conf files. close releases nothing.
 */
package com.raldanor.plugin.hpc.container

import com.raldanor.common.strategy.scriptlet.Configuration.Setting
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment
import com.raldanor.common.utils.log.Log
import com.raldanor.plugin.hpc.applicationmanager.DefaultApplicationManager
import com.raldanor.plugin.hpc.clustermanager.DefaultClusterManager
import com.raldanor.plugin.hpc.clustermanager.backend.DefaultHpcBackendFactory
import com.raldanor.plugin.hpc.clustermanager.rules.DefaultRuleManager
import com.raldanor.plugin.hpc.common.api.ApplicationManager
import com.raldanor.plugin.hpc.common.api.ClusterManager
import com.raldanor.plugin.hpc.common.api.HpcBackendFactory
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.api.ServiceExecutor
import com.raldanor.plugin.hpc.common.api.SpoolerManager
import com.raldanor.plugin.hpc.common.api.Storage
import com.raldanor.plugin.hpc.common.model.SpoolerStatus
import com.raldanor.plugin.hpc.storage.mybatis.MyBatisStorage
import com.raldanor.scheduler.TriggerBuilder
import com.raldanor.util.RaldaNorPluginProperties
import java.io.Closeable
import org.apache.avalon.framework.logger.Logger
import org.w3c.dom.Element

/**
 * The plug-in's parts for one request of the host: each made on first use, since the managers ask the container for
 * one another while they are built.
 */
class DefaultPluginContainer(private val raldanor: ScriptletEnvironment) : PluginContainer, Closeable {

    /**
     * Wraps the host's "hpc" log. Child loggers get dotted names under "hpc".
     */
    private val log: Logger by lazy { HostLogger(raldanor.getLog("hpc"), "hpc") }

    private val environment: Map<String, String> by lazy {
        val env = raldanor.environment
        // The conf files are found through EF_ROOT and EF_CONF_ROOT under the name "hpc".
        val conf = RaldaNorPluginProperties.getProperties(env.getProperty("EF_ROOT"), env.getProperty("EF_CONF_ROOT"), "hpc")
        // the request's environment (the host's settings, expanded, and the parameters) over the conf files
        conf.stringPropertyNames().associateWith { conf.getProperty(it) } + env.stringPropertyNames().associateWith { env.getProperty(it) }
    }

    private val storage: Storage by lazy {
        val conf = raldanor.configuration
        // The driver is optional. If getSetting throws or the value is blank, init is passed null
        // as the driver.
        val driver = runCatching { conf.getSetting(Setting.EF_DB_DRIVER) }.getOrNull()?.ifBlank { null }
        // MyBatisStorage is a single shared object. Each container calls init on it when storage
        // is first used, and then hands out the object itself as the Storage.
        MyBatisStorage.init(log, conf.getSetting(Setting.EF_DB_URL), conf.getSetting(Setting.EF_DB_USER_NAME),
            conf.getSetting(Setting.EF_DB_USER_PASSWORD), driver)
        MyBatisStorage
    }

    private val applicationManager: ApplicationManager by lazy { DefaultApplicationManager(this) }
    /**
     * The cluster manager gets its own DefaultRuleManager, built with this same container.
     */
    private val clusterManager: ClusterManager by lazy { DefaultClusterManager(this, DefaultRuleManager(this)) }
    private val backendFactory: HpcBackendFactory by lazy { DefaultHpcBackendFactory(this) }

    /** Host services: run now as a user (its output text), or later through the host's scheduler. */
    private val serviceExecutor = object : ServiceExecutor {
        override fun executeAsUser(user: String, sdfPath: String, xpath: String, parameters: Map<String, String>): String? {
            // The result must be a DOM Element, otherwise the cast throws.
            val result = raldanor.executeAsUser(user, sdf(sdfPath), xpath, parameters) as Element
            // Only the first element named error counts, in any namespace. If present, its trimmed
            // text becomes an IllegalStateException. If not, the whole result's trimmed text is
            // returned.
            val error = result.getElementsByTagNameNS("*", "error").item(0)
            if (error != null) {
                throw IllegalStateException("Service $xpath failed: ${error.textContent.trim()}")
            }
            return result.textContent.trim()
        }

        override fun executeAsynchronously(sdfPath: String, xpath: String, parameters: Map<String, String>) {
            // Hands the service to the host scheduler under its xpath with a simple trigger that
            // starts now, and returns without waiting for it to run.
            raldanor.schedule(xpath, parameters, TriggerBuilder.newSimpleTrigger().startNow().build())
        }

        // Replaces the literal ${EF_ROOT} placeholder with the request's EF_ROOT. For example,
        // "${EF_ROOT}/a.xml" with EF_ROOT "/r" becomes "/r/a.xml".
        private fun sdf(path: String) = path.replace("\${EF_ROOT}", raldanor.environment.getProperty("EF_ROOT"))
    }

    /** The status of a spooler is its metadata EF_SPOOLER_STATUS. */
    private val spoolerManager = object : SpoolerManager {
        override fun setSpoolerStatus(spoolerUri: String, status: SpoolerStatus) {
            // The status is stored by its enum name. A null spooler skips the update and logs a
            // warning instead of failing.
            raldanor.getSpooler(spoolerUri)?.setMetadata("EF_SPOOLER_STATUS", status.name)
                ?: log.warn("No spooler $spoolerUri for status $status")
        }
    }

    override fun backendFactory(): HpcBackendFactory = backendFactory
    override fun spoolerManager(): SpoolerManager = spoolerManager
    override fun clusterManager(): ClusterManager = clusterManager
    override fun applicationManager(): ApplicationManager = applicationManager
    override fun storage(): Storage = storage
    override fun serviceExecutor(): ServiceExecutor = serviceExecutor
    override fun log(): Logger = log
    override fun environment(): Map<String, String> = environment
    /**
     * Read from EF_USER on every call, not cached.
     */
    override fun currentUser(): String = raldanor.environment.getProperty("EF_USER")

    /** Nothing to release: the storage keeps its connection pool for the whole process. */
    override fun close() {}

    /** An avalon Logger over the host log. */
    private class HostLogger(private val log: Log, private val name: String) : Logger {
        override fun debug(message: String?) = log.debug(message)
        override fun debug(message: String?, t: Throwable?) = log.debug(message, t)
        override fun isDebugEnabled() = log.isDebugEnabled
        override fun info(message: String?) = log.info(message)
        override fun info(message: String?, t: Throwable?) = log.info(message, t)
        override fun isInfoEnabled() = log.isInfoEnabled
        override fun warn(message: String?) = log.warn(message)
        override fun warn(message: String?, t: Throwable?) = log.warn(message, t)
        override fun isWarnEnabled() = log.isWarnEnabled
        override fun error(message: String?) = log.error(message)
        override fun error(message: String?, t: Throwable?) = log.error(message, t)
        /**
         * Error and fatal levels always report as enabled, whatever the host log says.
         */
        override fun isErrorEnabled() = true
        /**
         * The host log has no fatal level, so fatal messages go out as errors.
         */
        override fun fatalError(message: String?) = log.error(message)
        override fun fatalError(message: String?, t: Throwable?) = log.error(message, t)
        override fun isFatalErrorEnabled() = true
        /**
         * Takes a fresh host log under the dotted name; for example, child "slurm" of "hpc"
         * becomes "hpc.slurm".
         */
        override fun getChildLogger(child: String?): Logger = HostLogger(com.raldanor.common.utils.log.LogFactory.getLog("$name.$child"), "$name.$child")
    }
}
