/*
 * Exercises MyBatisStorage, a single object, against the in-memory Derby database named hpc. The
 * init block runs for each test instance and hands the JDBC settings and a logger to
 * MyBatisStorage.init. Each test writes rows through the storage's add and update methods and
 * reads them back through its finders and lists, including the state-guarded updates of
 * applications and the cascade that follows deleting an application.
 */
package com.raldanor.plugin.hpc.storage.mybatis

import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.ApplicationState.PENDING
import com.raldanor.plugin.hpc.common.model.ApplicationState.PREPARING
import com.raldanor.plugin.hpc.common.model.ApplicationState.SUBMITTED
import com.raldanor.plugin.hpc.common.model.ApplicationState.SUBMITTING
import com.raldanor.plugin.hpc.common.model.ClusterData
import com.raldanor.plugin.hpc.common.model.ClusterRuleData
import com.raldanor.plugin.hpc.common.model.ClusterState
import com.raldanor.plugin.hpc.common.model.Entity
import com.raldanor.plugin.hpc.common.model.EntityNotFoundException
import com.raldanor.plugin.hpc.common.model.JobInfo
import com.raldanor.plugin.hpc.common.model.JobInputData
import com.raldanor.plugin.hpc.common.model.JobStatus
import com.raldanor.plugin.hpc.common.model.SpoolerData
import com.raldanor.plugin.hpc.common.model.SsmCommandData
import com.raldanor.plugin.hpc.common.model.TemplateData
import com.raldanor.plugin.hpc.common.remoteuser.SingleUserAsRemoteUserMapper
import org.apache.avalon.framework.logger.Logger
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.lang.reflect.Proxy

/** MyBatisStorage on an in-memory embedded Derby database, schema created from the mapper DDL. */
class MyBatisStorageTest {

    init {
        // Derby's own log goes to a file under target instead of the working directory.
        System.setProperty("derby.stream.error.file", "target/derby.log")
        // errors and warnings to stderr, the rest dropped
        val log = Proxy.newProxyInstance(Logger::class.java.classLoader, arrayOf(Logger::class.java)) { _, m, args ->
            if (m.name == "error" || m.name == "warn") System.err.println("${m.name}: ${args?.joinToString()}")
            // Logger methods that return a primitive boolean, such as the level checks, answer
            // false; every other call answers null.
            if (m.returnType == Boolean::class.javaPrimitiveType) false else null
        } as Logger
        // The arguments are the URL, the user, the password and then the driver class.
        MyBatisStorage.init(log, "jdbc:derby:memory:hpc", "hpc", "hpc",
            "org.apache.derby.jdbc.EmbeddedDriver")
    }

    @Test
    fun `stores and reads back clusters, rules, templates, applications with their state changes, jobs and command logs`() {
        val s = MyBatisStorage
        val acl = AclData(AclData.AclPriority.ALLOW, listOf("admin-only"))
        val cluster = ClusterData("c1", "Cluster 1", ClusterState.READY, "pc_slurm", "SLURM", listOf("q1"), acl,
            SingleUserAsRemoteUserMapper("ec2-user"), """{"region":"eu-west-1"}""")
        s.addCluster(cluster)
        // Data class equality shows that every field survives the round trip, the acl and remote
        // user mapper included.
        assertEquals(cluster, s.findCluster("c1"))
        s.updateCluster("c1", ClusterState.STOPPED)
        // single() also requires this to be the only cluster that listClusters returns.
        assertEquals(cluster.copy(state = ClusterState.STOPPED), s.listClusters().single())
        // Changing the state records a transition time, which must be positive.
        assertTrue(s.getClusterTransitionTimeTo("c1", ClusterState.STOPPED) > 0)
        s.addRule(ClusterRuleData("r1", "Rule", "some.Type", acl, "{}"))
        assertEquals(acl, s.findRule("r1").acl)
        s.addTemplate(TemplateData("t1", "Template", mapOf("type" to "ParallelCluster3")))
        assertEquals("ParallelCluster3", s.listTemplates().single().options["type"])

        val app = ApplicationData(PREPARING, null, "a1", "c1", "alice", SpoolerData("spooler:///s1", "s1", "/s1"),
            mapOf("K" to "it's"), JobInputData(jobName = "j", input = "echo"), "ec2-user")
        s.addApplication(app)
        assertEquals(app, s.spoolerApplications("spooler:///s1").single())
        // The update applies only when the current state is among the expected ones. PREPARING
        // becomes PENDING, so this answers true.
        assertTrue(s.updateApplicationState(app, PENDING, listOf(PREPARING)))
        // This call still expects PREPARING but finds PENDING, so nothing changes and it answers
        // false.
        assertFalse(s.updateApplicationState(app, SUBMITTING, listOf(PREPARING)))
        assertTrue(s.getApplicationTransitionTimeTo("a1", PENDING) > 0)
        // The job id and SUBMITTED are set together, guarded by PENDING.
        assertTrue(s.updateJobIdAndState(app, "42", SUBMITTED, listOf(PENDING)))
        assertEquals("42", s.findApplication("a1").jobId())

        val job = JobInfo(applicationId = "a1", jobId = "42", jobName = "j", owner = "alice", queue = "q1",
            clusterId = "c1", spoolerUri = "spooler:///s1", executionHost = "h1", status = JobStatus("R", "Running", "RUN"))
        s.addOrUpdateJob(job)
        // Adding the same cluster and job id again updates the row instead of inserting one, so
        // listJobs returns a single job whose status is Done.
        s.addOrUpdateJob(job.copy(status = JobStatus("CD", "Done", "DONE")))
        assertEquals(listOf("Done"), s.listJobs { clusterIds = listOf("c1") }.map { it.status.efStatus })

        s.addSsmCommandLog(SsmCommandData(Entity.APPLICATION, "a1", "SUBMIT", "c1", "cmd1", "sbatch", s3Fallback = true))
        // The s3Fallback flag is stored and read back with the running command.
        assertTrue(s.listRunningSsmCommands("c1").single().s3Fallback)
        // The outcome is looked up by entity, id and action.
        s.updateSsmCommandOutcome(Entity.APPLICATION, "a1", "SUBMIT", SsmCommandData.SsmOutcome.SUCCESS, "ok")
        assertEquals(SsmCommandData.SsmOutcome.SUCCESS, s.loadSsmCommandLog(Entity.APPLICATION, "a1", "SUBMIT")?.outcome)

        s.deleteApplication("a1")
        // Deleting the application also drops its jobs, its command logs and its transition times;
        // asking for the latter then raises EntityNotFoundException.
        assertTrue(s.listJobs().isEmpty())
        assertEquals(null, s.loadSsmCommandLog(Entity.APPLICATION, "a1", "SUBMIT"))
        assertThrows<EntityNotFoundException> { s.getApplicationTransitionTimeTo("a1", PENDING) }
    }

    @Test
    fun `renames, re-queues, re-shares and deletes clusters and templates, clears rules, updates jobs, drops command logs`() {
        val s = MyBatisStorage
        val acl = AclData(AclData.AclPriority.ALLOW, listOf("admin-only"))
        // The cluster starts in UNKNOWN with no queues, so each update below has something to
        // change.
        s.addCluster(ClusterData("c2", "Old", ClusterState.UNKNOWN, "pc_slurm", "SLURM", emptyList(), acl,
            SingleUserAsRemoteUserMapper("ec2-user"), "{}"))
        s.renameCluster("c2", "New")
        s.updateClusterQueues("c2", listOf("q1", "q2"))
        val shared = AclData(AclData.AclPriority.ALLOW, listOf("admin-only", "allow-to[applications:g1]"))
        s.updateClusterAcl("c2", shared)
        // Label, queues and acl are compared in one assertion.
        with(s.findCluster("c2")) { assertEquals(listOf("New", listOf("q1", "q2"), shared), listOf(label, queues, this.acl)) }
        s.deleteCluster("c2")
        assertThrows<EntityNotFoundException> { s.findCluster("c2") }

        s.addTemplate(TemplateData("t2", "Old", mapOf("type" to "ParallelCluster3")))
        s.renameTemplate("t2", "New")
        assertEquals("New", s.findTemplate("t2").name)
        s.deleteTemplate("t2")
        assertThrows<EntityNotFoundException> { s.findTemplate("t2") }

        s.addRule(ClusterRuleData("r2", "Rule", "some.Type", acl, "{}"))
        s.removeAllRules()
        assertTrue(s.listRules().isEmpty())

        // The job names application a2, which is never stored as an application.
        val job = JobInfo(applicationId = "a2", jobId = "7", jobName = "j", owner = "bob", queue = "q1",
            clusterId = "c2", spoolerUri = "spooler:///s2", executionHost = "h1", status = JobStatus("PD", "Pending", "PEND"))
        s.addOrUpdateJob(job)
        // updateJob replaces the execution host of the existing job.
        s.updateJob(job.copy(executionHost = "h2"))
        assertEquals("h2", s.findJob("c2", "7").executionHost)
        assertEquals(listOf("7"), s.listJobs { applicationIds = listOf("a2") }.map { it.jobId })
        // An application id with no jobs gives an empty list, not an error.
        assertTrue(s.listJobs { applicationIds = listOf("none") }.isEmpty())
        s.deleteApplication("a2")
        // deleteApplication removes the jobs of a2 even though no application row exists for it.
        assertTrue(s.listJobs { applicationIds = listOf("a2") }.isEmpty())

        // s3Fallback is left at its default here.
        s.addSsmCommandLog(SsmCommandData(Entity.CLUSTER, "c2", "LIST", "c2", "cmd2", "squeue"))
        s.deleteSsmCommandLog(Entity.CLUSTER, "c2", "LIST")
        assertEquals(null, s.loadSsmCommandLog(Entity.CLUSTER, "c2", "LIST"))
    }
}
