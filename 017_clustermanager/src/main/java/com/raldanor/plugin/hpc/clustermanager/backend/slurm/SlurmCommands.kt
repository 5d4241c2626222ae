package com.raldanor.plugin.hpc.clustermanager.backend.slurm

/**
 * This type knows the syntax and arguments required to ask a Slurm cluster to interact with a job,
 * as expected by Slurm's commands *sbatch*, *squeue*, *sinfo*, *scontrol*, *scancel* and *sacct*.
 *
 * Commands are prepended with the installation path to make it easy to use non-interactive SSH shells.
 */
object SlurmCommands {

    /**
     * Returns the details of the submitted job.
     *
     * @param slurmJobId     Job id. When null all jobs are listed.
     * @param slurmBin       Path to slurm bin. When null it must be in PATH
     * @return a command
     */
    fun jobInfo(slurmJobId: String? = null, slurmBin: String? = null): String {
        val p = getPrefix(slurmBin)
        val j = if (slurmJobId == null) "--all" else "-j ${shellQuote(slurmJobId)}"
        return "$p" +
                "squeue --noheader --states=all $j --format='F=%F i=%i u=%u k=%k P=%P m=%m d=%d t=%t " +
                "N=%N V=%V S=%S C=%C a=%a Z=%Z r=%r' 2>&1"
    }

    /**
     * Get the status of all queues.
     *
     * @param slurmBin  Path to slurm bin. When null it must be in PATH
     * @return a command
     */
    fun queuesState(slurmBin: String? = null): String {
        val p = getPrefix(slurmBin)
        return "${p}sinfo --noheader --format='PartitionName=%R,PartitionState=%a' 2>&1"
    }

    /**
     * Get job states for all queues.
     *
     * @return a command
     * @param slurmBin  Path to slurm bin. When null it must be in PATH
     */
    fun jobsStates(slurmBin: String? = null): String {
        val p = getPrefix(slurmBin)
        return "${p}squeue --noheader --states=all --format='PartitionName=%P,JobId=%A,JobState=%T' 2>&1"
    }

    /**
     * Cancel a job.
     *
     * @param jobIds Jobs to be cancelled.
     * @param slurmBin  Path to slurm bin. When null it must be in PATH
     * @return a command
     */
    fun jobKill(jobIds: List<String>, slurmBin: String? = null): String {
        val jobString = getJobIdsString(jobIds)
        val p = getPrefix(slurmBin)
        return "${p}scancel $jobString 2>&1"
    }

    /**
     * Hold a pending job.
     *
     * @param jobIds Jobs to be put on hold.
     * @param slurmBin  Path to slurm bin. When null it must be in PATH
     * @return a command
     */
    fun jobHold(jobIds: List<String>, slurmBin: String? = null): String {
        val jobString = getJobIdsString(jobIds)
        val p = getPrefix(slurmBin)
        return "${p}scontrol hold $jobString 2>&1"
    }

    /**
     * Release a pending job.
     *
     * @param jobIds Jobs to be released.
     * @param slurmBin  Path to slurm bin. When null it must be in PATH
     * @return a command
     */
    fun jobRelease(jobIds: List<String>, slurmBin: String? = null): String {
        val jobString = getJobIdsString(jobIds)
        val p = getPrefix(slurmBin)
        return "${p}scontrol release $jobString 2>&1"
    }

    /**
     * Get the status of all hosts.
     *
     * @param slurmBin  Path to slurm bin. When null it must be in PATH
     * @return a command
     */
    fun hostsStates(slurmBin: String? = null): String {
        val p = getPrefix(slurmBin)
        return "${p}scontrol show nodes --all --oneliner 2>&1"
    }

    /**
     * Get hosts status.
     *
     * @param hostName  the host to get
     * @param slurmBin  Path to slurm bin. When null it must be in PATH
     * @return a command
     */
    fun hostInfo(hostName: String, slurmBin: String? = null): String {
        val p = getPrefix(slurmBin)
        return "${p}scontrol show nodes ${shellQuote(hostName)} --oneliner 2>&1"
    }


    /**
     * Special command which parses the output of *scontrol* to discover the
     * stdout file name of the job, then reads it using *cat* if it is readable.
     *
     * @param jobId the job ID
     * @param slurmBin  Path to slurm bin. When null it must be in PATH
     * @return a command
     */
    fun jobOutput(jobId: String, slurmBin: String? = null): String {
        val p = getPrefix(slurmBin)
        val quotedJobId = shellQuote(shellQuote(jobId))
        return """
            _stdoutfile=${'$'}(eval ${p}scontrol show jobs $quotedJobId 2>&1 | grep 'StdOut=' | cut -d= -f2)
            [ -r "${'$'}{_stdoutfile}" ] && cat "${'$'}{_stdoutfile}"
        """.trimIndent()
    }

    /**
     * Get job history info.
     *
     * @param jobId the job ID
     * @param slurmBin  Path to slurm bin. When null it must be in PATH
     * @return a command
     */
    fun jobHistory(jobId: String, slurmBin: String? = null): String {
        val p = getPrefix(slurmBin)
        return "${p}sacct -X -j ${shellQuote(jobId)} 2>&1"
    }

    /**
     * Submit a job for execution in Slurm.
     *
     * @param jobName           Human readable job name.
     * @param jobScriptPath     Path of job script.
     * @param slurmBin          Path to slurm bin. When null it must be in PATH
     * @param workdir           Working directory for the process.
     * @param queue             Job queue.
     * @param comment           Job comments.
     * @param host              The host where the job is to be run.
     * @param submitOptions     Submission options.
     * @param stdout            The file to redirect stdout.
     * @param stderr            The file to redirect stderr.
     */
    @Suppress("Detekt.LongParameterList")
    fun submitJob(
        jobName: String,
        jobScriptPath: String,
        slurmBin: String? = null,
        workdir: String? = null,
        queue: String? = null,
        comment: String? = null,
        host: String? = null,
        submitOptions: String? = null,
        stdout: String? = null,
        stderr: String? = null
    ): String {
        val p = getPrefix(slurmBin)
        val chdir = if (workdir != null) "--chdir ${shellQuote(workdir)}" else ""
        val prt = if (queue.isNullOrEmpty()) "" else "--partition ${shellQuote(queue)}"
        val cmt = if (comment.isNullOrEmpty()) "" else "--comment ${shellQuote(comment)}"
        val hst = if (host.isNullOrEmpty()) "" else "--nodelist ${shellQuote(host)}"
        val opt = if (submitOptions.isNullOrEmpty()) "" else submitOptions
        val out = if (stdout.isNullOrEmpty()) "" else "-o ${shellQuote(stdout)}"
        val err = if (stderr.isNullOrEmpty()) "" else "-e ${shellQuote(stderr)}"
        return "$p" +
                "sbatch $opt $chdir $prt $cmt $hst $out $err -J${shellQuote(jobName)} 2>&1 < $jobScriptPath"
    }

    private fun getPrefix(slurmBin: String? = null): String {
        return slurmBin?.let {"$it/"} ?: ""
    }

    private fun getJobIdsString(jobIds: List<String>): String {
        require(jobIds.isNotEmpty()) {
            "At least one job is required"
        }
        return shellQuote(jobIds.joinToString(","))
    }

    private fun shellQuote(value: String): String {
        return "'" + value.replace("'", "'\\''") + "'"
    }
}
