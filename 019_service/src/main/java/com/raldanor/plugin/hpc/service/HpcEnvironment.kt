/*
 * Wraps a DefaultPluginContainer and scriptlet properties into the one object that actions
 * receive: each PluginContainer method forwards to the container, HpcProperties calls go to the
 * properties through Kotlin delegation, and closing it closes the container.
 */
package com.raldanor.plugin.hpc.service

import com.raldanor.plugin.hpc.common.api.ApplicationManager
import com.raldanor.plugin.hpc.common.api.ClusterManager
import com.raldanor.plugin.hpc.common.api.HpcBackendFactory
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.api.ServiceExecutor
import com.raldanor.plugin.hpc.common.api.SpoolerManager
import com.raldanor.plugin.hpc.common.api.Storage
import com.raldanor.plugin.hpc.container.DefaultPluginContainer
import com.raldanor.repository.SpoolerDetails
import java.io.Closeable
import org.apache.avalon.framework.logger.Logger

/**
 * Only the container is kept as a field; the properties object is reachable solely through the
 * generated HpcProperties delegation.
 */
class HpcEnvironment(
    private val c: DefaultPluginContainer,
    p: HpcScriptletProperties
) : PluginContainer,
    HpcProperties by p,
    Closeable {
    
    /**
     * Closing this closes the wrapped container, so managers or storage obtained earlier belong to
     * a closed container afterward.
     */
    override fun close() { c.close() }
    
    override fun applicationManager(): ApplicationManager = c.applicationManager()
    override fun backendFactory(): HpcBackendFactory = c.backendFactory()
    override fun clusterManager(): ClusterManager = c.clusterManager()
    override fun currentUser(): String = c.currentUser()
    override fun environment(): Map<String, String> = c.environment()
    override fun log(): Logger = c.log()
    override fun serviceExecutor(): ServiceExecutor = c.serviceExecutor()
    override fun spoolerManager(): SpoolerManager = c.spoolerManager()
    override fun storage(): Storage = c.storage()
}
