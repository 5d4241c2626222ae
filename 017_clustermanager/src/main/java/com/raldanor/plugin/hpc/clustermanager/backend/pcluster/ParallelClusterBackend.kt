/*
 * Declares what a ParallelCluster backend offers: building a cluster from a template and creation
 * parameters, the create, update, stop, start and delete transitions, and status queries. It also
 * covers moving an application's data between the local spooler and the remote side.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.SpoolerFileInfo

/**
 * ParallelCluster life cycle and the data transfers of applications to and from its clusters.
 * Cluster operations return the cluster in its new state.
 */
interface ParallelClusterBackend {
    fun clusterFromTemplate(template: ParallelClusterTemplate, input: ParallelClusterCreationParameters): ParallelCluster
    fun prepareApplication(application: ApplicationData)
    fun createCluster(cluster: ParallelCluster): ParallelCluster
    fun updateCluster(cluster: ParallelCluster): ParallelCluster
    fun deleteCluster(cluster: ParallelCluster): ParallelCluster
    fun stopCluster(cluster: ParallelCluster): ParallelCluster
    fun startCluster(cluster: ParallelCluster): ParallelCluster
    /**
     * Unlike the other cluster operations, the result is nullable.
     */
    fun clusterInfo(cluster: ParallelCluster): ParallelCluster?
    fun clusterList(profileName: String, region: String, roleArn: String): Map<String, ParallelClusterState>
    /**
     * Lists remote spooler entries under path, ordered by sortBy. copyToLocalSpooler takes the
     * chosen file names as a single string.
     */
    fun browseRspooler(application: ApplicationData, path: String, sortBy: String): List<SpoolerFileInfo>
    fun copyToLocalSpooler(application: ApplicationData, fileNames: String, path: String, localSpooler: String)
    fun deleteRemoteData(application: ApplicationData)
    fun copyDataFromLocal(application: ApplicationData)
    fun prepareSubmit(application: ApplicationData)
}
