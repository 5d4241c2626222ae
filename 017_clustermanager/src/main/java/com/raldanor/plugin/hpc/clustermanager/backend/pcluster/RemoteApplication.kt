package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.plugin.hpc.common.HpcConfigOptions.HpcStringConfigOptions.EF_TEMP_ROOT
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.model.ApplicationData

/**
 * Derives per-application locations: remote paths under /home/<remoteUser>, local paths under the
 * EF temp root, and S3 keys relative to a bucket.
 */
class  RemoteApplication(
        private val efTempRoot: String,
        val application: ApplicationData) {

    /**
     * Reads EF_TEMP_ROOT from the container environment, so local paths follow that setting.
     */
    constructor (container: PluginContainer, application: ApplicationData)
            : this(EF_TEMP_ROOT.value(container.environment()), application)

        /**
         * Keyed by owner as well as remote user, so owners sharing one remote user get separate
         * spooler directories.
         */
        private fun remoteSpoolerRoot() = "/home/${application.remoteUser}/spoolers/${application.owner}"

    /**
     * Example: remoteUser "ec2", owner "o1", spooler file name "s1" gives
     * /home/ec2/spoolers/o1/s1.
     */
    fun remoteSpoolerPath() =
            "${remoteSpoolerRoot()}/${application.spooler.fileName()}"

    /**
     * One directory per application id holds all three scripts. Example: remoteUser "ec2", id "42"
     * gives /home/ec2/job/42.
     */
    fun remoteJobPath() =
            "/home/${application.remoteUser}/job/${application.id}"

    fun remoteJobScriptPath() =
            "${remoteJobPath()}/${jobScriptName()}"

    fun remoteEnvironmentScriptPath() =
            "${remoteJobPath()}/${environmentScriptName()}"

    fun remoteSubmitJobScriptPath() =
            "${remoteJobPath()}/${submitJobScriptName()}"


    /**
     * These names are shared by the local and remote paths, so renaming one changes both sides.
     */
    private fun jobScriptName() = "job_script"

    private fun environmentScriptName() = "env_script.sh"

    private fun submitJobScriptName() = "submit_job.sh"


    ////////////////////////////////////////////////////////////////////////////
    //
    // ==== LOCAL ====
    //
    ////////////////////////////////////////////////////////////////////////////

    fun localJobPath() =
            "${application.tmpDir(efTempRoot)}"

    fun localJobScriptPath() =
            "${localJobPath()}/${jobScriptName()}"

    fun localEnvironmentScriptPath() =
            "${localJobPath()}/${environmentScriptName()}"

    fun localSubmitJobScriptPath() =
            "${localJobPath()}/${submitJobScriptName()}"

    /**
     * The application environment plus the remote user and spooler variables
     */
    fun remoteEnvironment() =
            application.environment + mapOf("EF_USER" to remoteUser(), "EF_SPOOLER" to remoteSpoolerPath())


    ////////////////////////////////////////////////////////////////////////////
    //
    // ==== Other ====
    //
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Returns the remote user assigned to this HPC job
     */
    fun remoteUser() =
        application.remoteUser


    /**
     * The job name without spaces, suffixed with the application id
     */
    fun jobName() =
            "${application.jobInput.jobName.replace(" ", "")}_${application.id}"


    //
    // === S3 ===
    //

    /**
     * A S3 path to be used to store files available to all user (outside a single job directory)
     */
    fun s3SpoolerPath() =
            "spoolers/${application.owner}/${application.spooler.fileName()}"


    /**
     * A S3 path to be used to store files for a single job
     */
    fun s3JobPath() =
            "jobs/${application.owner}/${application.id}"
}
