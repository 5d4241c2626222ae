/*
 * Runs the UpdateStatistics and PushMetrics scriptlets against a temporary host folder. It holds a
 * configuration, a shell service that echoes a fixed three-job list, and one admin spooler. The
 * tests check that updates create and then advance the RRD files and draw PNGs, that StatsD lines
 * arrive over loopback UDP, and that a blank address disables pushing while a privileged port
 * fails.
 */
package com.ef.statistics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ef.statistics.scriptlet.PushMetrics;
import com.ef.statistics.scriptlet.UpdateStatistics;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.strategy.scriptlet.ServerInfo;
import com.raldanor.host.Host;
import com.raldanor.repository.SpoolerDetails;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.rrd4j.core.RrdDb;
import org.w3c.dom.Element;

/** UpdateStatistics and PushMetrics through the host stand-in; one statistics spooler for the JVM (Utils caches it). */
class StatisticsJobsTest {

    /**
     * Static, so one folder and the single spooler from setUp serve all the tests.
     */
    @TempDir
    static Path root;
    static Host host;
    static SpoolerDetails spooler;

    @BeforeAll
    static void setUp() throws Exception {
        Files.createDirectories(root.resolve("conf"));
        // A heartbeat of 10 and one 60-second interval give a small database and one graph per
        // data set, such as jobs_60.png. The job-list service id matches the registry entry below.
        Files.writeString(root.resolve("conf/ef.conf"), "EF_STATISTICS_FSINFO_SCRIPT="
                + Paths.get("005_statistics/src/main/scripts/fsinfo.sh").toAbsolutePath()
                + "\nEF_STATISTICS_HEARTBEAT=10\nEF_STATISTICS_GRAPH_INTERVALS=60\nEF_STATISTICS_LIST_JOBS_SID=//test/list.jobs\n");
        // The echoed list holds two Running jobs and one Pending, so the expected counts are
        // running 2, pending 1 and total 3.
        Files.writeString(root.resolve("conf/services.registry"), "//test/list.jobs shell echo '"
                + "<grid:job-list xmlns:grid=\"http://www.raldanor.com/2000/GRID\"><grid:job id=\"1\"><grid:status ef=\"Running\"/>"
                + "</grid:job><grid:job id=\"2\"><grid:status ef=\"Running\"/></grid:job><grid:job id=\"3\">"
                + "<grid:status ef=\"Pending\"/></grid:job></grid:job-list>'\n");
        host = new Host(root);
        spooler = host.newSpooler("admin", "data");
    }

    /**
     * Extra parameters come as name/value pairs and are added on top of the spooler path and URI.
     */
    private static ScriptletEnvironment env(String... params) {
        Map<String, String> p = new HashMap<>(Map.of("EF_SPOOLER", spooler.getPath(), "EF_SPOOLER_URI", spooler.getUri()));
        for (int i = 0; i < params.length; i += 2) {
            p.put(params[i], params[i + 1]);
        }
        return host.environment("admin", p);
    }

    private static RrdDb open(String name) throws Exception {
        return RrdDb.getBuilder().setPath(spooler.getPath() + "/" + name + ".rrd").setReadOnly(true).build();
    }

    @Test
    void updateStatisticsCreatesThenUpdatesTheDatabasesAndDrawsTheGraphs() throws Exception {
        assertEquals("ef:success", new UpdateStatistics(env()).run().getNodeName());
        long first;
        try (RrdDb db = open("efstatistics")) {
            first = db.getLastUpdateTime();
            assertEquals(2, db.getDatasource("jobs.running").getLastValue());
            assertEquals(3, db.getDatasource("jobs.total").getLastValue());
            assertTrue(db.getDatasource("spoolers.fsAvailSize").getLastValue() > 0);
        }
        // Waits just over a second so the second update's timestamp, in whole seconds, is later
        // than the first.
        Thread.sleep(1100);
        assertEquals("ef:success", new UpdateStatistics(env()).run().getNodeName());
        // The local server's database is named from this machine's host.
        try (RrdDb db = open("efstatistics"); RrdDb local = open(Utils.getEfDbName(new ServerInfo().getHost()))) {
            assertTrue(db.getLastUpdateTime() > first);
            assertTrue(local.getDatasource("memory.free").getLastValue() > 0);
        }
        // Graph files are named NAME_INTERVAL.png, using the 60-second interval configured above.
        assertTrue(Files.size(Paths.get(spooler.getPath(), "jobs_60.png")) > 0);
        assertTrue(Files.exists(Paths.get(spooler.getPath(), new ServerInfo().getHost() + "_cpu.load_60.png")));
        // UpdateStatistics is also expected to mark the spooler with EF_STATISTICS metadata.
        assertEquals("true", new SpoolerDetails(Paths.get(spooler.getPath()), "admin").getMetadata("EF_STATISTICS"));
    }

    @Test
    void pushMetricsSendsStatsdLinesOverUdp() throws Exception {
        // Port 0 lets the system choose a free loopback port, which is passed on as STATSD_PORT.
        try (DatagramSocket listener = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // Receiving ends at the first two-second gap, through the SocketTimeoutException
            // caught below.
            listener.setSoTimeout(2000);
            Element result = new PushMetrics(env("STATSD_ADDR", "127.0.0.1", "STATSD_PORT",
                    String.valueOf(listener.getLocalPort()))).run();
            assertEquals("ef:success", result.getNodeName(), result.getTextContent());
            StringBuilder received = new StringBuilder();
            try {
                while (true) {
                    DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
                    listener.receive(packet);
                    // Every datagram must stay under 512 bytes.
                    assertTrue(packet.getLength() < 512);
                    received.append(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                }
            } catch (SocketTimeoutException e) {
                // all sent
            }
            // Lines arrive in resource order: the CPU load first, the jobs lines next to each
            // other, and a count of one spooler under the folder.
            assertTrue(received.toString().startsWith("cpu.loadAvg:"), received.toString());
            assertTrue(received.toString().contains("\njobs.running:2|g\njobs.total:3|g\n"), received.toString());
            assertTrue(received.toString().contains("\nspoolers.total:1|g\n"), received.toString());
        }
    }

    @Test
    void pushMetricsIsOffWithoutAddressAndRejectsAPrivilegedPort() {
        // An empty address and port switch pushing off, and the answer carries a plain message.
        Element off = new PushMetrics(env("STATSD_ADDR", "", "STATSD_PORT", "")).run();
        assertEquals("StatsD is disabled", off.getTextContent());
        // A privileged port must give ef:error.
        Element badPort = new PushMetrics(env("STATSD_ADDR", "127.0.0.1", "STATSD_PORT", "80")).run();
        assertEquals("ef:error", badPort.getNodeName());
    }
}
