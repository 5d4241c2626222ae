/*
 * Checks the StatsD gauge formatter and how UDPMetricsClient packs lines into datagrams.
 */
package com.ef.statistics.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ef.statistics.metrics.client.UDPMetricsClient;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class StatsdLinesTest {

    @Test
    void formatsGaugeLinesAndDropsNonNumbers() {
        StatsdMetricFormatter formatter = new StatsdMetricFormatter();
        assertEquals("jobs.total:4|g\n", formatter.format(new Metric<>("jobs.total", "4")));
        assertEquals("cpu.loadAvg:0.5|g\n", formatter.format(new Metric<>("cpu.loadAvg", "0.5")));
        // A value that isn't a number gives an empty string instead of a line.
        assertEquals("", formatter.format(new Metric<>("jobs.total", "n/a")));
    }

    @Test
    void splitsLinesIntoPacketsUnder512Bytes() throws Exception {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            // Each line is 48 bytes with a \n line end: a 24-character name, a colon, 20 digits
            // and |g. All 30 lines come to 1440 bytes.
            lines.add(String.format("filesystem.spoolers.ds%02d:%020d|g%n", i, i));
        }
        try (DatagramSocket listener = new DatagramSocket(0, InetAddress.getLoopbackAddress());
                DatagramSocket socket = new DatagramSocket()) {
            listener.setSoTimeout(2000);
            new UDPMetricsClient(socket, "127.0.0.1", listener.getLocalPort()).sendMetrics(lines);
            StringBuilder received = new StringBuilder();
            int packets = 0;
            // Receives until every byte has arrived; a lost datagram ends the test through the
            // two-second timeout.
            while (received.length() < String.join("", lines).length()) {
                DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
                listener.receive(packet);
                assertTrue(packet.getLength() < 512, "packet of " + packet.getLength() + " bytes");
                received.append(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                packets++;
            }
            assertEquals(String.join("", lines), received.toString());
            // Ten 48-byte lines make 480 bytes and an eleventh would reach 528, so keeping whole
            // lines together puts the 30 lines into exactly 3 packets.
            assertEquals(3, packets);
        }
    }
}
