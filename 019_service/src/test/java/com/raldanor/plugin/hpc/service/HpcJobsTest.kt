/*
 * Drives the HPC service end to end by calling its methods through a Host built on a temporary
 * root, then polling refreshes until cluster, job and spooler states settle. The lazy host writes
 * ef.conf and copies the registry and plug-in settings before it constructs Host, so the first
 * call made by a test fixes its root. The helpers chain together: importTemplate feeds
 * createCluster, readyCluster waits for READY, and deleteCluster waits until the cluster leaves
 * the list or reads DELETED. Answers are read with regular expressions over the serialized XML
 * rather than parsed.
 */
package com.raldanor.plugin.hpc.service

import com.raldanor.host.Host
import com.raldanor.plugin.hpc.clustermanager.backend.aws.TemporaryCredentialsProvider
import com.raldanor.plugin.hpc.storage.mybatis.MyBatisStorage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.w3c.dom.Element
import java.io.StringWriter
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

/**
 * The HPC plug-in's jobs through Service, Runner and the DefaultPluginContainer on the host stand-in, against the cloud
 * stand-ins and the head node's Slurm (`stubs/bin/cloud-server start`, `stubs/bin/slurm start`); the settings and
 * registry of stubs/ef-root, the database the in-memory Derby of ServiceTest.
 */
class HpcJobsTest {

    @TempDir
    lateinit var root: Path
    /**
     * The host is built on first use, after JUnit has injected root. ef.conf points at the
     * in-memory Derby database named hpc, the same URL the other storage tests open, so they share
     * its rows.
     */
    private val host by lazy {
        System.setProperty("derby.stream.error.file", "target/derby.log")
        Files.createDirectories(root.resolve("conf"))
        // The dollar sign is escaped so the literal EF_ROOT placeholder reaches the file instead
        // of being taken as a Kotlin template.
        Files.writeString(root.resolve("conf/ef.conf"), "EF_DB_URL=jdbc:derby:memory:hpc\nEF_ADMIN_USERS=admin\n" +
                "EF_DB_DRIVER=org.apache.derby.jdbc.EmbeddedDriver\nEF_DB_USER_NAME=hpc\nEF_DB_USER_PASSWORD=hpc\n" +
                "EF_ROOT_CONTEXT=raldanor\nEF_CONF_ROOT=\${EF_ROOT}/conf\n")
        Files.copy(Paths.get("stubs/ef-root/conf/services.registry"), root.resolve("conf/services.registry"))
        // Each plug-in conf keeps its relative path under plugins/. Its parent directories are
        // created first because Files.copy fails when the target directory is absent.
        for (conf in listOf("grid/conf/grid.efconf", "hpc/conf/hpc.efconf")) {
            Files.createDirectories(root.resolve("plugins/$conf").parent)
            Files.copy(Paths.get("stubs/ef-root/plugins/$conf"), root.resolve("plugins/$conf"))
        }
        Host(root)
    }
    /**
     * These are passed as extra NAME=VALUE tokens to importTemplate, giving the template its cloud
     * profile, region, bucket and role ARNs.
     */
    private val aws = arrayOf("profile_name=raldanor", "region=eu-west-1", "bucket_arn=arn:aws:s3:::raldanor-hpc",
            "ssm_role_arn=arn:aws:iam::123456789012:role/ssm", "s3_role_arn=arn:aws:iam::123456789012:role/s3",
            "pcluster_role_arn=arn:aws:iam::123456789012:role/pcluster")
    /**
     * YAML of a single-queue Slurm cluster. templateInfo must echo it back starting with its
     * Region line, and queue1 is the queue that the later tests look up.
     */
    private val config = "Region: eu-west-1\nImage:\n  Os: alinux2\nHeadNode:\n  InstanceType: t3.medium\n  Networking:\n" +
            "    SubnetId: subnet-0123456789abcdef0\nScheduling:\n  Scheduler: slurm\n  SlurmQueues:\n    - Name: queue1\n" +
            "      ComputeResources:\n        - Name: c5\n          InstanceType: c5.xlarge\n      Networking:\n" +
            "        SubnetIds:\n          - subnet-0123456789abcdef0\n"

    /** Runs Service.method as the launcher does: NAME=VALUE tokens are the request, --arg tokens the arguments. */
    private fun call(method: String, vararg tokens: String): String {
        // The first token names the Service method by its class name. c.parameters, the request
        // built from the remaining tokens, becomes the admin's environment.
        val c = Host.Call(listOf("${Service::class.java.name}.$method") + tokens)
        // A method answers either with a DOM element, which is serialized here with a default
        // transformer, or with a string. Any other result fails the cast.
        return when (val out = host.run(host.environment("admin", c.parameters), c)) {
            is Element -> StringWriter().also { TransformerFactory.newInstance().newTransformer().transform(DOMSource(out), StreamResult(it)) }.toString()
            else -> out as String
        }
    }

    /**
     * Returns the first value of that attribute anywhere in the text and throws if none matches;
     * for example, attr of <t id="7"/> with name id gives 7.
     */
    private fun attr(xml: String, name: String) = Regex("$name=\"([^\"]*)\"").find(xml)!!.groupValues[1]

    private fun importTemplate(name: String): String {
        assertTrue(call("importTemplate", "template_name=$name", "template_file=", "template_text=$config", *aws).contains("registered"))
        // Past the first template element, this takes the first line that names this template and
        // reads its id from it. It therefore expects each template to start on its own line of the
        // listTemplates output.
        return attr(call("listTemplates").substringAfter("<template ").let { l -> l.lines().first { it.contains("name=\"$name\"") } }, "id")
    }

    /**
     * Null when the cluster no longer appears in listClusters. The status attribute must follow
     * the id inside the same tag.
     */
    private fun clusterStatus(id: String) = Regex("<cluster id=\"$id\"[^>]*status=\"(\\w+)\"").find(call("listClusters"))?.groupValues?.get(1)

    /** Refreshes applications, jobs and the scheduled triggers until [done], at most ~40 rounds. */
    private fun refreshUntil(done: () -> Boolean): Boolean {
        // The condition is checked before each refresh, so one that is already met costs no call.
        // 40 rounds with 500 ms sleeps wait about 20 seconds, plus the time the calls take.
        repeat(40) {
            if (done()) return true
            // Jobs are refreshed first, then applications, and then whichever scheduled triggers
            // are due on the host are run.
            call("refreshJobs"); call("refreshApplications"); host.scheduler().runDue(host)
            Thread.sleep(500)
        }
        // One last check after the final sleep, so a state reached during round 40 still counts.
        return done()
    }

    private fun createCluster(templateId: String, name: String): String {
        // JSON naming the remote user mapper class, with its own config given as an escaped JSON
        // string that names ec2-user.
        val userMode = """{"type":"com.raldanor.plugin.hpc.common.remoteuser.SingleUserAsRemoteUserMapper","config":"{\"user\":\"ec2-user\"}"}"""
        call("createCluster", "template_id=$templateId", "cluster_name=$name", "user_mode=$userMode")
        // The new id is found in listClusters by name, so names must differ from those of any
        // cluster still stored in the shared database.
        return Regex("<cluster id=\"([^\"]+)\"[^>]*name=\"$name\"").find(call("listClusters"))!!.groupValues[1]
    }

    private fun readyCluster(name: String): String {
        val id = createCluster(importTemplate(name), name)
        // On timeout the failure message shows the last status seen, or null.
        assertTrue(refreshUntil { clusterStatus(id) == "READY" }, "cluster $id: ${clusterStatus(id)}")
        return id
    }

    private fun deleteCluster(id: String) {
        call("deleteCluster", "--arg", id)
        // A deleted cluster may either vanish from the list or remain with the status DELETED;
        // both count as gone.
        assertTrue(refreshUntil { clusterStatus(id).let { it == null || it == "DELETED" } })
    }

    @Test
    fun `templates are imported, described with their options and actions, renamed and deleted`() {
        val id = importTemplate("tpl")
        assertTrue(call("templateInfo", "template_id=$id").contains("<option name=\"config\" label=\"Config\">Region: eu-west-1"))
        // A freshly imported template offers the Create Cluster action.
        assertTrue(call("listTemplateActions", "template_id=$id").contains("<name>Create Cluster</name>"))
        call("renameTemplate", "template_id=$id", "template_name=tpl2")
        assertTrue(call("listTemplates").contains("name=\"tpl2\""))
        call("deleteTemplate", "template_id=$id")
        // assertEquals with false plays the part of assertFalse: the id must be gone from the
        // list.
        assertEquals(false, call("listTemplates").contains("id=\"$id\""))
    }

    @Test
    fun `a cluster becomes READY with its host and queue, is shared, renamed, stopped, started and deleted`() {
        val id = readyCluster("clu")
        assertTrue(call("listHosts", "cluster_id=$id").contains("<job-slots>"))
        // The rule id of an existing cluster is ExistingClusterRules/ followed by the cluster id.
        assertTrue(call("listRuleQueues", "rule_id=ExistingClusterRules/$id").contains("<queue name=\"queue1\""))
        assertTrue(call("listQueues", "cluster_id=$id").contains("<queue name=\"queue1\""))
        // shareCluster takes positional arguments, the cluster id first and then the comma
        // separated groups. Group bob then appears as allow-to[applications:bob] in clusterInfo.
        call("shareCluster", "--arg", id, "--arg", "bob")
        call("renameCluster", "cluster_id=$id", "cluster_name=clu2")
        // One clusterInfo answer is checked for both the new acl entry and the new name.
        val info = call("clusterInfo", "cluster_id=$id")
        assertTrue(info.contains("allow-to[applications:bob]") && info.contains(">clu2</cluster>"), info)
        call("stopCluster", "--arg", id)
        assertTrue(refreshUntil { clusterStatus(id) == "STOPPED" })
        call("startCluster", "--arg", id)
        assertTrue(refreshUntil { clusterStatus(id) == "READY" })
        deleteCluster(id)
    }

    @Test
    fun `two clusters created, then deleted, in the same refreshes all get there`() {
        val template = importTemplate("pair")
        // Both clusters are created before any refresh, so their creation advances within the same
        // refresh rounds.
        val ids = listOf("pa", "pb").map { createCluster(template, it) }
        // as after a portal restart: the shared STS clients are built anew by the parallel cluster operations
        TemporaryCredentialsProvider::class.java.getDeclaredField("cache").apply { isAccessible = true }
                .let { (it.get(null) as MutableMap<*, *>).clear() }
        // On failure, the message lists the status of each cluster.
        assertTrue(refreshUntil { ids.all { clusterStatus(it) == "READY" } }, ids.map { clusterStatus(it) }.toString())
        ids.forEach { call("deleteCluster", "--arg", it) }
        // Both deletions are issued first and then awaited together.
        assertTrue(refreshUntil { ids.all { clusterStatus(it).let { s -> s == null || s == "DELETED" } } })
    }

    @Test
    fun `an application runs as a Slurm job and its output is read and removed through the remote spooler`() {
        val id = readyCluster("app")
        // A spooler directory of admin; in.txt written into it is what the job's command reads.
        val spooler = host.newSpooler("admin", "data")
        Files.writeString(Paths.get(spooler.path, "in.txt"), "input\n")
        // Blank tokens pass empty values for resource, host, submitopts and input. The command
        // copies in.txt into result.txt.
        call("submitApplication", "hpc__ef_submit_cluster=ExistingClusterRules/$id", "application_spooler_uri=${spooler.uri}",
                "EF_SPOOLER_URI=${spooler.uri}", "queue=queue1", "jobname=j1", "project=p", "stdout=out.txt", "stderr=err.txt",
                "resource=", "host=", "submitopts=", "command_type=bash", "input=", "command=cat in.txt > result.txt")
        // Completion is read from the spooler's EF_SPOOLER_STATUS metadata rather than from
        // listJobs.
        assertTrue(refreshUntil { host.spooler(spooler.uri, "admin").allMetadata["EF_SPOOLER_STATUS"] == "Completed" })
        val jobs = call("listJobs", "cluster_id=$id")
        assertTrue(jobs.contains("<name>j1</name>") && jobs.contains(">DONE</status>"), jobs)
        assertTrue(call("spoolerJobs", "hpc_spoolerdir=${spooler.path}").contains("<name>j1</name>"))
        // A fresh spooler of another user has no jobs, and the answer is an empty string.
        assertEquals("", call("spoolerJobs", "hpc_spoolerdir=${host.newSpooler("carol", "data").path}"))
        // single() asserts that exactly one application is stored for this spooler.
        val app = MyBatisStorage.spoolerApplications(spooler.uri).single().id
        assertTrue(call("browseRspooler", "job_id=$app", "hpc_path=/", "hpc_vroot=/", "sort_by=name").contains("name=\"result.txt\""))
        val local = host.newSpooler("admin", "data")
        call("copyToLocalSpooler", "job_id=$app", "file_names=result.txt", "hpc_path=/", "hpc_spoolerdir=${local.path}")
        // The copied file holds what cat read, which shows that the input went out to the head
        // node and the result came back.
        assertEquals("input\n", Files.readString(Paths.get(local.path, "result.txt")))
        call("deleteRemoteData", "hpc_spoolerdir=${spooler.path}")
        // The remote copy lives under /home/ec2-user/spoolers/<user>/, in a directory named after
        // the local spooler directory.
        val remote = Paths.get("/home/ec2-user/spoolers/admin", Paths.get(spooler.path).fileName.toString())
        // Removal is asynchronous, so the test polls until the directory is gone.
        assertTrue(refreshUntil { !Files.exists(remote) })
        deleteCluster(id)
    }
}
