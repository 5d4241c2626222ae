/*
 * Gives plugin code one access point to the backend factory, spooler, cluster and application
 * managers, storage, service executor, logger, environment and current user.
 */
package com.raldanor.plugin.hpc.common.api

import org.apache.avalon.framework.logger.Logger

interface PluginContainer {

    fun backendFactory(): HpcBackendFactory

    fun spoolerManager(): SpoolerManager

    fun clusterManager(): ClusterManager

    fun applicationManager(): ApplicationManager

    fun storage(): Storage

    fun serviceExecutor(): ServiceExecutor

    fun log(): Logger

    fun environment(): Map<String, String>

    fun currentUser(): String
}
