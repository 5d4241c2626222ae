/*
 * Checks Service methods run through a Host on a temporary root, where EF_GRID_MANAGERS decides
 * whether the hpc actions run at all. host writes ef.conf for the in-memory Derby database and a
 * grid.efconf listing the given managers, then constructs Host. The Host.run extension calls one
 * method as alice, with no request parameters, and casts the answer to a string.
 */
package com.raldanor.plugin.hpc.service

import com.raldanor.host.Host
import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.common.model.ClusterData
import com.raldanor.plugin.hpc.common.model.ClusterState
import com.raldanor.plugin.hpc.common.remoteuser.SingleUserAsRemoteUserMapper
import com.raldanor.plugin.hpc.storage.mybatis.MyBatisStorage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/**
 * Service methods run as the launcher runs them: through the host stand-in on a fresh EF_ROOT, Runner and the
 * DefaultPluginContainer. The database is the in-memory embedded Derby of MyBatisStorageTest (MyBatisStorage is one
 * object per JVM, so both tests must name the same one); each test removes what it adds.
 */
class ServiceTest {

    @TempDir
    lateinit var root: Path

    private fun host(gridManagers: String): Host {
        System.setProperty("derby.stream.error.file", "target/derby.log")
        Files.createDirectories(root.resolve("conf"))
        // The dollar sign is escaped so the EF_ROOT placeholder is written literally instead of
        // being interpolated by Kotlin.
        Files.writeString(root.resolve("conf/ef.conf"), "EF_DB_URL=jdbc:derby:memory:hpc\n" +
                "EF_DB_DRIVER=org.apache.derby.jdbc.EmbeddedDriver\nEF_DB_USER_NAME=hpc\nEF_DB_USER_PASSWORD=hpc\n" +
                "EF_CONF_ROOT=\${EF_ROOT}/conf\n")
        Files.createDirectories(root.resolve("plugins/grid/conf"))
        // A comma separated manager list. The second test leaves out hpc to show that the action
        // is skipped.
        Files.writeString(root.resolve("plugins/grid/conf/grid.efconf"), "EF_GRID_MANAGERS=$gridManagers\n")
        return Host(root)
    }

    private fun Host.run(method: String) =
            run(environment("alice", emptyMap<String, String>()), Host.Call(listOf("${Service::class.java.name}.$method"))) as String

    @Test
    fun `listClusters and listClusterRules show a stored ready cluster`() {
        val host = host("sge,hpc")
        // Even before a cluster is added, the answer is a cluster-list document.
        assertTrue(host.run("listClusters").contains("cluster-list"))
        // A nanoTime suffix keeps this id apart from clusters that other tests add to the same
        // database.
        val id = "c-${System.nanoTime()}"
        MyBatisStorage.addCluster(ClusterData(id, "Cluster", ClusterState.READY, "pc_slurm", "SLURM", listOf("q1"),
                AclData(AclData.AclPriority.ALLOW, listOf("admin-only")), SingleUserAsRemoteUserMapper("ec2-user"), "{}"))
        try {
            val clusters = host.run("listClusters")
            // The optional prefix group accepts the cluster element with or without a namespace
            // prefix, and status must follow id inside the tag.
            assertTrue(Regex("<(\\w+:)?cluster [^>]*id=\"$id\"[^>]*status=\"READY\"").containsMatchIn(clusters), clusters)
            val rules = host.run("listClusterRules")
            // The cluster is offered as a rule whose id is ExistingClusterRules/ followed by the
            // cluster id.
            assertTrue(Regex("cluster [^>]*id=\"ExistingClusterRules/$id\"").containsMatchIn(rules), rules)
        } finally {
            // The row is removed in finally, so a failed assertion does not leave it for other
            // tests.
            MyBatisStorage.deleteCluster(id)
        }
    }

    @Test
    fun `without hpc in EF_GRID_MANAGERS an action answers ok and does not run`() {
        val out = host("sge").run("listJobs")
        // Without hpc, the answer is a plain ok message and carries no job list.
        assertTrue(out.contains("<ef:message>ok</ef:message>"), out)
        assertEquals(false, out.contains("job-list"))
    }
}
