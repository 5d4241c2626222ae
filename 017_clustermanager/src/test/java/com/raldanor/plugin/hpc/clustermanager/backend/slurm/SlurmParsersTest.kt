/*
 * Tests the three Slurm parsers on captured command output: JobInfoParser turns squeue lines into
 * jobs, QueuesInfoParser turns partition and job-state lines into queues with job counts, and
 * HostsInfoParser turns scontrol node lines into hosts. Each test builds its parser with a logger
 * that does nothing and compares whole model values, so a change to any mapped field shows up as a
 * failed equality.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.slurm

import com.raldanor.plugin.hpc.common.model.HostResource
import com.raldanor.plugin.hpc.common.model.HostStatus
import com.raldanor.plugin.hpc.common.model.JobStatus
import com.raldanor.plugin.hpc.common.model.QueueData
import org.apache.avalon.framework.logger.Logger
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.lang.reflect.Proxy

/** The Slurm parsers on output captured from Debian's Slurm 22.05 (stubs/bin/slurm) with SlurmCommands' formats. */
class SlurmParsersTest {

    /**
     * A dynamic proxy over the avalon Logger interface. Every call returns false for the boolean
     * is...Enabled methods and null otherwise, so logging does nothing and any code guarded by an
     * enabled check is skipped.
     */
    private val log = Proxy.newProxyInstance(Logger::class.java.classLoader, arrayOf(Logger::class.java)) { _, m, _ ->
        if (m.returnType == Boolean::class.javaPrimitiveType) false else null
    } as Logger

    // SlurmCommands.jobInfo(): squeue --noheader --states=all --all --format='F=%F i=%i ...'
    private val squeue = """
        F=1 i=1 u=root k=(null) P=queue1 m=0 d=0 t=CD N=vm V=2026-12-17T20:09:42 S=2026-12-17T20:09:44 C=1 a=(null) Z=/work/wt-cloud r=None
        F=6 i=6 u=root k=(null) P=queue1 m=512M d=0 t=PD N= V=2026-12-17T20:10:02 S=N/A C=4 a=(null) Z=/tmp r=Resources
        F=4 i=4 u=root k=(null) P=queue1 m=512M d=0 t=PD N= V=2026-12-17T20:10:02 S=N/A C=1 a=(null) Z=/tmp r=JobHeldUser
        F=2 i=2 u=root k=(null) P=queue1 m=512M d=0 t=R N=vm V=2026-12-17T20:09:53 S=2026-12-17T20:09:55 C=1 a=(null) Z=/work/wt-cloud r=None
    """.trimIndent()

    @Test
    fun `squeue lines become jobs with their Slurm state mapped, a held job suspended`() {
        // The appended newline ends the last line, as real command output does.
        val jobs = JobInfoParser(log).parseMultiple(squeue + "\n")
        assertEquals(listOf("1", "6", "4", "2"), jobs.map { it.jobId })
        // The t= codes map as follows: CD becomes COMPLETED/Done/DONE, PD becomes PENDING, and R
        // becomes RUNNING. Job 4 is PD with r=JobHeldUser, so it stays PENDING but shows as
        // Suspended/PSUSP, while job 6, held for Resources, shows as Pending/PEND.
        assertEquals(listOf(JobStatus("COMPLETED", "Done", "DONE"), JobStatus("PENDING", "Pending", "PEND"),
            JobStatus("PENDING", "Suspended", "PSUSP"), JobStatus("RUNNING", "Running", "RUN")), jobs.map { it.status })
        val running = jobs.last()
        // These values come from job 2's u=, P=, N=, Z= and C= fields, in that order.
        assertEquals(listOf("root", "queue1", "vm", "/work/wt-cloud", "1"),
            listOf(running.remoteUser, running.queue, running.executionHost, running.executionDirectory, running.totalCpuUsage))
        // This is job 2's V= submit field in epoch milliseconds, which matches that field read as
        // UTC.
        assertEquals(1797538193000L, running.submissionTime)
        // Job 6 has S=N/A, so it gets no execution time.
        assertNull(jobs[1].executionTime)
        // The reason is the r= field as written.
        assertEquals("Resources", jobs[1].reason)
        // squeue -j on a job Slurm no longer knows (the command adds 2>&1)
        assertNull(JobInfoParser(log).parse("slurm_load_jobs error: Invalid job id specified\n"))
    }

    @Test
    fun `sinfo partitions with the squeue job states become queues with their job counts`() {
        // The first line gives the partition and its state. Each later line is one job of that
        // partition.
        val output = """
            PartitionName=queue1,PartitionState=up
            PartitionName=queue1,JobId=1,JobState=COMPLETED
            PartitionName=queue1,JobId=6,JobState=PENDING
            PartitionName=queue1,JobId=4,JobState=PENDING
            PartitionName=queue1,JobId=2,JobState=RUNNING
            PartitionName=queue1,JobId=3,JobState=RUNNING
            PartitionName=queue1,JobId=5,JobState=RUNNING
        """.trimIndent()
        // The 6 counts every job line, the completed one included. The 3 and the 2 match the three
        // RUNNING lines and the two PENDING lines, and no job is suspended. "c1" is the cluster id
        // passed through to the queue.
        assertEquals(listOf(QueueData("queue1", "c1", "up", 6, 3, 2, 0)), QueuesInfoParser(log).parse(output, "c1"))
    }

    @Test
    fun `scontrol show nodes lines become hosts with state, cpus, memory and load`() {
        // One node on a single line, as scontrol prints it. Its OS= value contains spaces, and
        // some fields are separated by two spaces.
        val output = "NodeName=vm Arch=x86_64 CoresPerSocket=1  CPUAlloc=3 CPUEfctv=4 CPUTot=4 CPULoad=9.61 " +
            "AvailableFeatures=(null) ActiveFeatures=(null) Gres=(null) NodeAddr=vm NodeHostName=vm Version=22.05.8 " +
            "OS=Linux 6.18.44-fc-v2836 #1 SMP PREEMPT_DYNAMIC @0  RealMemory=23592 AllocMem=1536 FreeMem=20557 Sockets=4 " +
            "Boards=1 State=MIXED ThreadsPerCore=1 TmpDisk=0 Weight=1 Owner=N/A MCS_label=N/A Partitions=queue1  " +
            "BootTime=2026-12-17T19:23:33 SlurmdStartTime=2026-12-17T20:09:52 LastBusyTime=2026-12-17T20:09:53 " +
            "CfgTRES=cpu=4,mem=23592M,billing=4 AllocTRES=cpu=3,mem=1.50G CapWatts=n/a CurrentWatts=0 AveWatts=0 " +
            "ExtSensorsJoules=n/s ExtSensorsWatts=0 ExtSensorsTemp=n/s\n"
        val host = HostsInfoParser(log).parse(output, "c1").single()
        // ncpus is 4, as in CPUTot and CPUEfctv, and running jobs is 3, as in CPUAlloc.
        assertEquals(listOf("vm", 4, 3), listOf(host.name, host.ncpus, host.usage.runningJobs))
        assertEquals(HostStatus("ok", "ok", "ok", "MIXED"), host.status)
        // Features keeps the literal "(null)", and tmp is TmpDisk. mem is RealMemory minus
        // AllocMem (23592 - 1536 = 22056), not FreeMem. Its max is RealMemory MiB in bytes (23592
        // * 1048576 = 24738004992), and r1m is CPULoad.
        assertEquals(listOf(HostResource("Features", "(null)"), HostResource("tmp", "0"),
            HostResource("mem", "22056", mapOf("max" to "24738004992")), HostResource("r1m", "9.61")), host.resources)
        val drained = HostsInfoParser(log).parse(output.replace("State=MIXED", "State=IDLE+DRAIN"), "c1").single()
        // A node state that includes DRAIN gives the ef status "closed".
        assertEquals("closed", drained.status.ef)
    }
}
