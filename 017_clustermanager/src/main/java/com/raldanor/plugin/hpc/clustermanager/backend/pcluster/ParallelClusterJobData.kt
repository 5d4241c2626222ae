/*
 * Builds shell-script strings for one application's job data. The copy scripts move it from the
 * local job path to S3 as a tar file, then from S3 to the remote job path. The delete scripts
 * remove it from the remote host and from S3. Each call looks up the cluster again and builds a
 * new RemoteApplication, so nothing is cached between calls.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.plugin.hpc.clustermanager.backend.s3.S3Scripts
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.model.ApplicationData

class ParallelClusterJobData(val container: PluginContainer,
                             val application: ApplicationData) {

    private fun remoteApplication(): RemoteApplication = RemoteApplication(container, application)

    /**
     * script to copy application files from local to s3 bucket
     */
    fun copyApplicationDataFromLocalToS3Script(): String {
        // The upload and download both build the same tar name from "SubmitApplication" and the id
        // plus ".jobdata", so changing one name without the other breaks the transfer.
        val scripts = s3Scripts(cluster())
        return scripts.copyFromLocalDirScript(remoteApplication().localJobPath(),
            remoteApplication().s3JobPath(),
            scripts.tarFileName("SubmitApplication", application.id + ".jobdata"))
    }

    /**
     * script to copy application files from s3 bucket to remote host
     */
    fun copyApplicationDataFromS3ToRemoteDirScript(): String {
        val remoteApplication = remoteApplication()
        val s3Scripts = s3Scripts(cluster())
        return s3Scripts.copyToRemoteDirScript(remoteApplication.s3JobPath(),
            remoteApplication.remoteJobPath(),
            s3Scripts.tarFileName("SubmitApplication", application.id + ".jobdata"))
    }

    /**
     * The removal runs through sudo as the application's remoteUser.
     */
    fun deleteRemoteHostJobDataScript(): String = "sudo -u ${application.remoteUser} rm -rf ${remoteApplication().remoteJobPath()}"

    fun deleteS3JobDataScript(): String = s3Scripts(cluster()).removeFolderScript(remoteApplication().s3JobPath())

    private fun s3Scripts(cluster: ParallelCluster) = S3Scripts(container.log(), cluster.s3ConnectionParameters())

    /**
     * Looks up the cluster from container storage for this application on every call.
     */
    private fun cluster(): ParallelCluster = cluster(container.storage(), application)

}
