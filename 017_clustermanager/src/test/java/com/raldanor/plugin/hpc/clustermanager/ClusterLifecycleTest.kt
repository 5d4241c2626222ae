/*
 * Drives clusters through their whole life with DefaultClusterManager and a PluginContainer built
 * in the test, with MyBatisStorage holding all the data. The first test schedules creation, stop,
 * start and deletion. After each one it calls refreshUntil, which calls refreshClusters again and
 * again and records every distinct state, so the whole transition sequence is asserted rather than
 * just the end. The second test checks that a template using another scheduler is refused before
 * it is stored. It also checks that a cluster made directly with the pcluster command is listed
 * among the clusters to import.
 */
package com.raldanor.plugin.hpc.clustermanager

import com.raldanor.plugin.hpc.clustermanager.backend.DefaultHpcBackendFactory
import com.raldanor.plugin.hpc.clustermanager.rules.DefaultRuleManager
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.model.ClusterState
import com.raldanor.plugin.hpc.common.model.ClusterState.*
import com.raldanor.plugin.hpc.common.model.TemplateData
import com.raldanor.plugin.hpc.common.remoteuser.SingleUserAsRemoteUserMapper
import com.raldanor.plugin.hpc.storage.mybatis.MyBatisStorage
import org.apache.avalon.framework.logger.Logger
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.lang.reflect.Proxy
import java.util.UUID

/**
 * The cluster state machine driven by DefaultClusterManager.refreshClusters through the real backend: the pcluster
 * stand-in (stubs/bin/cloud, on the tests' PATH), STS and SSM of the cloud stand-in and the head node's Slurm
 * (`stubs/bin/cloud-server start`, `stubs/bin/slurm start`), storage on in-memory Derby.
 */
class ClusterLifecycleTest {

    /**
     * The Logger is a dynamic proxy: error calls are printed to stderr, boolean queries answer
     * false, and any other call returns null.
     */
    private val log = Proxy.newProxyInstance(Logger::class.java.classLoader, arrayOf(Logger::class.java)) { _, m, args ->
        if (m.name == "error") System.err.println("error: ${args?.joinToString()}")
        if (m.returnType == Boolean::class.javaPrimitiveType) false else null
    } as Logger

    /**
     * clusterManager() reads the manager field at call time, because the manager itself is built
     * from this container below.
     */
    private val container: PluginContainer = object : PluginContainer {
        override fun backendFactory() = DefaultHpcBackendFactory(this)
        override fun storage() = MyBatisStorage
        override fun log() = log
        // PT0S is a zero ISO-8601 duration for the deleted-cluster TTL; the deletion test expects
        // the record to be gone right after DELETED.
        override fun environment() = mapOf("HPCC_SLURM_BIN_PATH" to "/usr/bin", "HPCC_DELETED_CLUSTER_TTL" to "PT0S")
        override fun currentUser() = "admin"
        // Services this test never reaches throw through error() if they are called.
        override fun spoolerManager() = error("not used")
        override fun clusterManager() = manager
        override fun applicationManager() = error("not used")
        override fun serviceExecutor() = error("not used")
    }
    private val manager = DefaultClusterManager(container, DefaultRuleManager(container))

    init {
        // Derby writes its log under target rather than the working folder.
        System.setProperty("derby.stream.error.file", "target/derby.log")
        MyBatisStorage.init(log, "jdbc:derby:memory:hpc", "hpc", "hpc", "org.apache.derby.jdbc.EmbeddedDriver")
        // the JVM's other tests share this database: refresh only this test's clusters
        MyBatisStorage.listClusters().forEach { MyBatisStorage.deleteCluster(it.id) }
    }

    private val config = """
        Region: eu-west-1
        Image:
          Os: alinux2
        HeadNode:
          InstanceType: t3.medium
          Networking:
            SubnetId: subnet-0123456789abcdef0
        Scheduling:
          Scheduler: slurm
          SlurmQueues:
            - Name: queue1
              ComputeResources:
                - Name: c5
                  InstanceType: c5.xlarge
              Networking:
                SubnetIds:
                  - subnet-0123456789abcdef0
    """.trimIndent()
    /**
     * Connection options shared by both templates, with the config key added per template.
     * pclusterRoleArn is also passed directly to listClustersToImport.
     */
    private val options = mapOf("type" to "ParallelCluster3", "region" to "eu-west-1", "profileName" to "raldanor",
        "bucketArn" to "arn:aws:s3:::raldanor-hpc", "ssmRoleArn" to "arn:aws:iam::123456789012:role/ssm",
        "s3RoleArn" to "arn:aws:iam::123456789012:role/s3", "pclusterRoleArn" to "arn:aws:iam::123456789012:role/pcluster")

    /** Refreshes until the cluster reaches [last] (or is gone when null), returning each state seen. */
    private fun refreshUntil(id: String, last: ClusterState?): List<ClusterState?> {
        // The starting state goes in first, so the list opens with the state the schedule call
        // set.
        val seen = mutableListOf(state(id))
        // Up to 40 rounds 500 ms apart, about 20 seconds. If last is never reached, the returned
        // list lacks it, and the assertion fails showing what was seen.
        repeat(40) {
            if (seen.last() == last) return seen
            manager.refreshClusters()
            // Only changes are added, so a state held across several refreshes appears once.
            state(id).let { if (it != seen.last()) seen += it }
            Thread.sleep(500)
        }
        return seen
    }

    /**
     * Null once the cluster is no longer listed, which refreshUntil treats as gone.
     */
    private fun state(id: String) = MyBatisStorage.listClusters().find { it.id == id }?.state

    @Test
    fun `a cluster from a template is created, gets READY with its Slurm queues, is stopped, started and deleted`() {
        // A random id keeps repeated runs from clashing in the shared database.
        val template = TemplateData("t-${UUID.randomUUID()}", "small", options + ("config" to config))
        manager.addClusterTemplate(template)
        // The user mode is the JSON form of a single-user mapper to ec2-user.
        val userMode = SingleUserAsRemoteUserMapper("ec2-user").toJsonString()
        val id = manager.scheduleClusterForCreation(template.id, mapOf("clusterName" to "Small", "userMode" to userMode)).id

        assertEquals(listOf(WAITING_FOR_CREATION, CREATING, READY), refreshUntil(id, READY))
        // Once READY, the stored options must carry an instanceId, which the test recognises by
        // its i- prefix.
        assertTrue(MyBatisStorage.findCluster(id).options.contains("\"instanceId\":\"i-"))
        // queue1 is the only Slurm queue in config.
        assertEquals(listOf("queue1"), manager.listClusterQueues(id).map { it.name })

        manager.scheduleClusterForStop(id)
        assertEquals(listOf(WAITING_FOR_STOP, STOPPING, STOPPED), refreshUntil(id, STOPPED))
        manager.scheduleClusterForStart(id)
        assertEquals(listOf(WAITING_FOR_START, STARTING, READY), refreshUntil(id, READY))
        manager.scheduleClusterForDeletion(id)
        // After DELETED the record itself disappears, which shows as a final null.
        assertEquals(listOf(WAITING_FOR_DELETION, DELETING, DELETED, null), refreshUntil(id, null))
    }

    @Test
    fun `a template the dry run rejects is not stored, and clusters made outside the portal are listed to import`() {
        // The same config with the scheduler swapped to awsbatch.
        val bad = TemplateData("t-${UUID.randomUUID()}", "bad", options + ("config" to config.replace("slurm", "awsbatch")))
        val e = assertThrows<Exception> { manager.addClusterTemplate(bad) }
        // The message must name the slurm restriction, and the rejected template must not be in
        // storage.
        assertTrue(e.message!!.contains("only the slurm scheduler"), e.message)
        assertTrue(MyBatisStorage.listTemplates().none { it.id == bad.id })

        // The random suffix keeps the name unique, and the name is cut to 40 characters.
        val name = "outside-${UUID.randomUUID()}".take(40)
        val file = kotlin.io.path.createTempFile(directory = java.nio.file.Paths.get("target")).toFile().apply { writeText(config) }
        // Runs pcluster with the test profile, merges stderr into stdout and reads it all before
        // waiting, so a full pipe cannot stall the process; it returns the exit code.
        val pcluster = { a: List<String> ->
            ProcessBuilder(listOf("pcluster") + a + listOf("--region", "eu-west-1", "--cluster-name", name)).apply { environment()["AWS_PROFILE"] = "raldanor" }
                .redirectErrorStream(true).start().also { it.inputStream.readAllBytes() }.waitFor()
        }
        assertEquals(0, pcluster(listOf("create-cluster", "--cluster-configuration", file.path)))
        val toImport = manager.listClustersToImport("pc", "SLURM", "raldanor", "eu-west-1", options.getValue("pclusterRoleArn"))
        // A freshly made cluster is listed as CREATING, keyed by its name.
        assertEquals(CREATING, toImport[name])
        // Removes the outside cluster again; the exit code is not checked.
        pcluster(listOf("delete-cluster"))
    }
}
