/*
 * Moves an application's job data and spooler files between the local machine, an S3 bucket and
 * the cluster's remote host, and deletes them again. Uploading to the cluster takes two steps,
 * handed in order to a step sequence. First, a local AWS command puts the data into S3. Then an
 * SSM task on the cluster pulls it into the remote user's directory. Each S3 access uses temporary
 * credentials for the cluster's s3RoleArn, narrowed by a session policy to the application's S3
 * paths. Collaborators are built fresh on every call, so only container and log are shared. The
 * methods that do the work themselves log a MONITORING duration and outcome, and they rethrow any
 * exception.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.plugin.hpc.clustermanager.backend.ShellCommand
import com.raldanor.plugin.hpc.clustermanager.backend.aws.AwsCommandExecutor
import com.raldanor.plugin.hpc.clustermanager.backend.aws.RemoteCommand
import com.raldanor.plugin.hpc.clustermanager.backend.aws.TemporaryCredentialsProvider
import com.raldanor.plugin.hpc.clustermanager.backend.ssm.SsmAsyncTasks
import com.raldanor.plugin.hpc.clustermanager.backend.ssm.SsmBackend
import com.raldanor.plugin.hpc.clustermanager.backend.ssm.SsmConnectionParams
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.Entity
import java.util.UUID

class ParallelClusterDataTransfer(val container: PluginContainer) {
    private val log = container.log()

    /**
     * Exceptions are caught and turned into false so that ParallelClusterDataTransferStep handles
     * the failure: it marks the application ERROR and runs the rollback. Here the rollback removes
     * both the spooler and job data copies from S3. A rollback failure is logged and reported as
     * false.
     */
    private fun copyApplicationDataFromLocalToS3Step(): ParallelClusterDataTransferStep {
        return ParallelClusterDataTransferStep(container, "copyApplicationDataFromLocalToS3",
            transfer = { application ->
                try {
                    copyApplicationDataFromLocalToS3(application)
                    true
                } catch (e: Exception) {
                    log.error("copyApplicationDataFromLocalToS3 failed for application ${application.id}", e)
                    false
                }
            }, rollback = { application ->
                try {
                    deleteDataFromS3(application)
                    true
                } catch (e: Exception) {
                    log.error("copyApplicationDataFromLocalToS3 failed for application ${application.id}", e)
                    false
                }
            }
        )
    }

    private fun copyApplicationDataFromS3ToRemoteDirStep(): ParallelClusterDataTransferStep {
        return ParallelClusterDataTransferStep(container, "copyApplicationDataFromS3ToRemoteDirStep",
            transfer = { application ->
                try {
                    // The backend operation is stored before the copy starts. If this update
                    // throws, the copy is skipped and the step reports false.
                    container.storage().updateApplicationBackendOperation(
                        application,
                        DefaultParallelClusterBackend.BackendOperation.COPYING_DATA_TO_REMOTE.name
                    )
                    copyApplicationDataFromS3ToRemoteDir(application)

                    true
                } catch (e: Exception) {
                    log.error("copyApplicationDataFromLocalToS3 failed for application ${application.id}", e)
                    false
                }
            }, rollback = { application ->
                try {
                    // This step's rollback removes only the remote host's spooler and job data,
                    // not the S3 copies.
                    deleteDataFromRemoteDir(application)
                    true
                } catch (e: Exception) {
                    log.error("copyApplicationDataFromLocalToS3 failed for application ${application.id}", e)
                    false
                }
            }
        )
    }

    fun copyApplicationDataFromLocalToS3(application: ApplicationData) {
        val description = "copyApplicationDataFromLocalToS3"
        val start = System.currentTimeMillis()
        try {
            // The job data and spooler upload scripts are joined with ';' into one shell command,
            // so the spooler script runs after the job data script in the same local invocation.
            val copyDataCommand = listOf(
                parallelClusterJobData(application).copyApplicationDataFromLocalToS3Script(),
                remoteSpooler(application).copyApplicationDataFromLocalToS3Script()
            ).joinToString(";")
            val cluster = cluster(application)
            val remoteApplication = remoteApplication(application)
            // Runs the command locally as the application owner, with credentials whose session
            // policy is built for putting objects under the job and spooler S3 paths. The
            // generated policy is logged at debug level.
            awsCommandExecutor().execute(
                application.owner,
                temporaryCredentials(
                    cluster.options.profileName, cluster.options.region, cluster.options.s3RoleArn, policyProvider()
                    .createS3PutObjectSessionPolicy(
                        cluster.options.bucketArn, remoteApplication.s3JobPath(), remoteApplication.s3SpoolerPath()
                    ).also { log.debug("applied policy: $it") }
                ),
                copyDataCommand
            )
            log.debug("MONITORING: $description executed in ${System.currentTimeMillis() - start} msec with outcome SUCCESS")
        } catch (ex: Exception) {
            log.debug("MONITORING: $description executed in ${System.currentTimeMillis() - start} msec with outcome FAILURE, exception ${ex::class} and error message ${ex.message}")
            // Rethrown after logging so that the step's transfer lambda catches it and reports
            // false.
            throw ex
        }
    }

    fun copyApplicationDataFromS3ToRemoteDir(application: ApplicationData) {
        val description = "copyDataToRemoteDir"
        val start = System.currentTimeMillis()
        try {
            val cluster = cluster(application)
            // The two scripts are joined with newlines into one script body that runs on the
            // remote host as the remote user.
            val copyDataCommand = listOf(
                parallelClusterJobData(application).copyApplicationDataFromS3ToRemoteDirScript(),
                remoteSpooler(application).copyApplicationDataFromS3ToRemoteDirScript()
            ).joinToString("\n")
            val remoteUser = application.remoteUser
            val remoteApplication = remoteApplication(application)
            // The command lines returned by runScriptAsUserWithCredentials are joined with ';'
            // into the single string given to the SSM task, which is tagged with the application
            // id and COPYTOREMOTE. The session policy is built for getting and deleting objects
            // under the job and spooler paths.
            ssmAsyncTasks(cluster).launch(
                Entity.APPLICATION,
                application.id,
                "COPYTOREMOTE",
                remoteCommand().runScriptAsUserWithCredentials(
                    script = copyDataCommand,
                    user = remoteUser,
                    workDir = "/home/$remoteUser/.ef",
                    roleArn = cluster.options.s3RoleArn,
                    policy = policyProvider().createS3GetDeleteObjectSessionPolicy(
                        cluster.options.bucketArn,
                        remoteApplication.s3JobPath(),
                        remoteApplication.s3SpoolerPath()
                    )
                ).joinToString(";")
            )

            log.debug("MONITORING: $description executed in ${System.currentTimeMillis() - start} msec with outcome SUCCESS")
        } catch (ex: Exception) {
            log.debug("MONITORING: $description executed in ${System.currentTimeMillis() - start} msec with outcome FAILURE, exception ${ex::class} and error message ${ex.message}")
            throw ex
        }
    }

    fun copyFilesToLocalSpooler(
        application: ApplicationData,
        remoteFiles: String,
        path: String,
        localSpooler: String
    ) {
        val description = "copyFilesToLocalSpooler"
        val start = System.currentTimeMillis()
        try {
            val cluster = cluster(application)
            val remoteApplication = remoteApplication(application)
            // One UUID links the two halves. The remote script uploads the selected files to S3
            // under it, and the local script later downloads by the same value.
            val uuid = randomUUID()
            val remoteSpooler = remoteSpooler(application)
            // The first half runs on the cluster through SSM. The list of command lines is spread
            // into the vararg runCommand, and the session policy is built for putting objects
            // under the spooler path alone.
            ssmBackend(cluster).runCommand(
                *remoteCommand().runScriptAsUserWithCredentials(
                    script = remoteSpooler.copyFilesFromRemoteDirToS3Script(remoteFiles, path, uuid),
                    user = application.remoteUser,
                    workDir = "/home/${application.remoteUser}/.ef",
                    roleArn = cluster.options.s3RoleArn,
                    policy = policyProvider().createS3PutObjectSessionPolicy(
                        cluster.options.bucketArn,
                        remoteApplication.s3SpoolerPath()
                    )
                ).toTypedArray()
            )

            // The second half runs locally and copies the files stored under that UUID from S3
            // into localSpooler, using a policy for getting and deleting under the spooler path.
            // It starts only after runCommand returns.
            awsCommandExecutor().execute(
                application.owner,
                temporaryCredentials(
                    cluster.options.profileName, cluster.options.region, cluster.options.s3RoleArn, policyProvider()
                    .createS3GetDeleteObjectSessionPolicy(
                        cluster.options.bucketArn, remoteApplication.s3SpoolerPath()
                    )
                ),
                remoteSpooler.copyFilesFromS3ToLocalDirScript(uuid, localSpooler)
            )
            log.debug("MONITORING: $description executed in ${System.currentTimeMillis() - start} msec with outcome SUCCESS")
        } catch (ex: Exception) {
            log.debug("MONITORING: $description executed in ${System.currentTimeMillis() - start} msec with outcome FAILURE, exception ${ex::class} and error message ${ex.message}")
            throw ex
        }
    }

    /**
     * Both steps are passed to the sequence in order, so the S3 upload comes before the remote
     * download.
     */
    fun copyDataFromLocal(application: ApplicationData) {
        ParallelClusterDataTransferStepSequence(
            container,
            copyApplicationDataFromLocalToS3Step(), copyApplicationDataFromS3ToRemoteDirStep()
        )
            .execute(application)
    }

    /**
     * Remote host data is deleted before S3 data. If the remote delete throws, the S3 delete is
     * skipped and the exception is rethrown after logging.
     */
    fun deleteRemoteData(application: ApplicationData) {
        val description = "deleteRemoteData for application ${application.id}"
        val start = System.currentTimeMillis()
        try {
            deleteDataFromRemoteDir(application)
            deleteDataFromS3(application)
            log.debug("MONITORING: $description executed in ${System.currentTimeMillis() - start} msec with outcome SUCCESS")
        } catch (ex: Exception) {
            log.debug("MONITORING: $description executed in ${System.currentTimeMillis() - start} msec with outcome FAILURE, exception ${ex::class} and error message ${ex.message}")
            throw ex
        }
    }

    private fun deleteDataFromRemoteDir(application: ApplicationData) {
        val cluster = cluster(application)
        val remoteSpooler = remoteSpooler(application)
        val jobData = parallelClusterJobData(application)
        // Both delete scripts go to a single runCommand call on the cluster, with the spooler
        // script first.
        ssmBackend(cluster)
            .runCommand(
                remoteSpooler.deleteRemoteHostSpoolerScript(),
                jobData.deleteRemoteHostJobDataScript()
            )
    }

    private fun deleteDataFromS3(application: ApplicationData) {
        val remoteSpooler = remoteSpooler(application)
        val jobData = parallelClusterJobData(application)
        // S3 cleanup runs on the local machine through bash, with the spooler script before the
        // job data script.
        shellCommand().execBash(cmd = remoteSpooler.deleteS3SpoolerScript())
        shellCommand().execBash(cmd = jobData.deleteS3JobDataScript())
    }

    private fun shellCommand() = ShellCommand

    private fun cluster(application: ApplicationData) = cluster(container.storage(), application)

    private fun remoteCommand() = RemoteCommand(log)

    private fun remoteSpooler(application: ApplicationData) =
        ParallelClusterRemoteSpooler(container, application)

    private fun parallelClusterJobData(application: ApplicationData) = ParallelClusterJobData(container, application)

    private fun remoteApplication(application: ApplicationData) = RemoteApplication(container, application)

    private fun awsCommandExecutor() = AwsCommandExecutor(log, container.serviceExecutor())

    private fun temporaryCredentials(
        profileName: String,
        region: String,
        roleArn: String,
        policy: String
    ) = TemporaryCredentialsProvider(container, profileName, region, roleArn, policy).credentialsMap()

    private fun ssmAsyncTasks(cluster: ParallelCluster) =
        SsmAsyncTasks(container, cluster.id, ssmBackend(cluster))

    /**
     * The cast throws ClassCastException when the cluster's connection parameters are not SSM
     * ones. Both the synchronous and the async remote paths in this class are built on it.
     */
    private fun ssmBackend(cluster: ParallelCluster) =
        SsmBackend(
            container,
            cluster.connectionParams() as SsmConnectionParams
        )

    private fun policyProvider() = S3SessionPoliciesProvider()

    private fun randomUUID() = UUID.randomUUID().toString()
}
