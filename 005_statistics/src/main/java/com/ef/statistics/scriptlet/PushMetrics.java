/*
 * Sends one round of collected metrics to a StatsD server over UDP and reports the outcome as an
 * EFSuccess or EFError element. The target host and port come from the scriptlet environment
 * properties. Each call to run opens and closes its own socket.
 */
package com.ef.statistics.scriptlet;

import com.ef.EFError;
import com.ef.EFSuccess;
import com.ef.statistics.metrics.client.UDPMetricsClient;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.DatagramSocket;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Element;

public class PushMetrics {
    private static final int MIN_PORT = 1024;
    private static final int MAX_PORT = 65535;

    private final ScriptletEnvironment raldanor;
    private final Log log;

    public PushMetrics(final ScriptletEnvironment raldanor) {
        Preconditions.checkNotNull(raldanor, "raldanor cannot be null");

        this.raldanor = raldanor;
        this.log = raldanor.getLog(this.getClass().getName());
    }

    public Element run() {
        final Properties raldanorEnv = raldanor.getEnvironment();
        final String statsdAddr = raldanorEnv.getProperty("STATSD_ADDR", "");
        final String statsdPort = raldanorEnv.getProperty("STATSD_PORT", "");

        // Only both values empty means disabled; a host with an empty port goes on to parseInt("")
        // and ends as an invalid-port error.
        if (statsdAddr.isEmpty() && statsdPort.isEmpty()) {
            log.info("StatsD collection is disabled");
            return new EFSuccess("StatsD is disabled").toElement();
        }
        log.debug(String.format("StatsD collection: host=%s, port=%s", statsdAddr, statsdPort));
        try {
            // A NumberFormatException thrown anywhere in this block is reported by the outer catch
            // as an invalid port value.
            final int port = Integer.parseInt(statsdPort);
            // Both bounds are inclusive: 1024 and 65535 pass, while 80 or 70000 are rejected
            // before any socket is opened.
            if (port < MIN_PORT || port > MAX_PORT) {
                log.error(String.format("StatsD port:%s is in the wrong range", statsdPort));
                return new EFError("Invalid StatsD port number", String.format("Port must be between %d - %d", MIN_PORT, MAX_PORT)).toElement();
            }
            // Try-with-resources closes the socket on success and on failure. Metrics are
            // collected inside this block, so an IOException from collecting or sending is caught
            // here.
            try (DatagramSocket socket = new DatagramSocket()) {
                final List<String> metrics = new MetricsCollector(raldanor).getMetricList();
                final UDPMetricsClient client = new UDPMetricsClient(socket, statsdAddr, port);
                client.sendMetrics(metrics);
                log.debug(String.format("Metrics were sent to StatsD server\n%s", metrics));
            } catch (IOException e) {
                log.error("Unable to send StatsD metrics", e);
                return new EFError("Unable to push metrics", e.getMessage()).toElement();
            }
            return new EFSuccess("Metrics sent successfully").toElement();
        } catch (NumberFormatException e) {
            log.error("Wrong StatsD port", e);
            return new EFError("Invalid StatsD port number value", e.getMessage()).toElement();
        }
    }
}
