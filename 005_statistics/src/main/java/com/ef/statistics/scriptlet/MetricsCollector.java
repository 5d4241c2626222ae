/*
 * Gathers one snapshot of server statistics as StatsD-formatted text lines. getMetricList puts
 * per-resource metric producers, each wrapping a resource reader over the same scriptlet
 * environment, into one CompositeMetrics, formats everything it produces, and keeps only the
 * non-empty results. The two private helpers supply the spooler directories, preferring system
 * properties over paths derived from the statistics spooler.
 */
package com.ef.statistics.scriptlet;

import com.ef.statistics.LicenseUtils;
import com.ef.statistics.Utils;
import com.ef.statistics.metrics.CompositeMetrics;
import com.ef.statistics.metrics.CpuMetrics;
import com.ef.statistics.metrics.FilesystemMetrics;
import com.ef.statistics.metrics.JobMetrics;
import com.ef.statistics.metrics.LicenseMetrics;
import com.ef.statistics.metrics.MemoryMetrics;
import com.ef.statistics.metrics.Metric;
import com.ef.statistics.metrics.MetricFormatter;
import com.ef.statistics.metrics.SpoolerMetrics;
import com.ef.statistics.metrics.StatsdMetricFormatter;
import com.ef.statistics.metrics.UserMetrics;
import com.ef.statistics.resources.Cpu;
import com.ef.statistics.resources.FileSystem;
import com.ef.statistics.resources.Jobs;
import com.ef.statistics.resources.License;
import com.ef.statistics.resources.Memory;
import com.ef.statistics.resources.Spoolers;
import com.ef.statistics.resources.Users;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.strategy.scriptlet.ServerInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MetricsCollector {
    private final ScriptletEnvironment raldanor;

    public MetricsCollector(final ScriptletEnvironment raldanor) {
        this.raldanor = raldanor;
    }

    /**
     * Builds a new composite and formatter on each call, so no metric state carries over between
     * calls; the returned list can be shorter than the number of produced metrics.
     */
    public List<String> getMetricList() {
        List<String> result = new ArrayList<String>();
        final CompositeMetrics compositeMetrics = new CompositeMetrics();
        final MetricFormatter statsdFormatter = new StatsdMetricFormatter();

        // Fetched once and shared by the CPU and memory readers so both describe the same local
        // server.
        final ServerInfo localServerInfo = raldanor.getPerformance().getLocalServer();

        compositeMetrics.add(new CpuMetrics(raldanor, new Cpu(raldanor, localServerInfo)));
        compositeMetrics.add(new FilesystemMetrics(raldanor, new FileSystem(raldanor, 
                getSessionSpoolersPath(), "Session Spoolers")));
        compositeMetrics.add(new JobMetrics(raldanor, new Jobs(raldanor)));
        // A null list adds no license metrics; otherwise one LicenseMetrics is added per license
        // element, so three elements give three producers.
        final NodeList licenses = LicenseUtils.getLicensesListElem(raldanor);
        if (licenses != null) {
            for (int i = 0; i < licenses.getLength(); i++) {
                compositeMetrics.add(new LicenseMetrics(raldanor, new License(raldanor, (Element) licenses.item(i))));
            }
        }
        compositeMetrics.add(new MemoryMetrics(raldanor, new Memory(raldanor, localServerInfo)));
        compositeMetrics.add(new SpoolerMetrics(raldanor, new Spoolers(raldanor, getSpoolersPath())));
        // User metrics are added only when an EF Base license element exists.
        final Element efBaseElem = LicenseUtils.getEfBaseLicenseElem(raldanor);
        if (efBaseElem != null) {
            compositeMetrics.add(new UserMetrics(raldanor, new Users(raldanor, efBaseElem)));
        }
        
        for (final Metric<String> metric : compositeMetrics.produceMetrics()) {
            final String metricFormatted = statsdFormatter.format(metric);
            // An empty string counts as a formatting failure: it is logged and skipped rather than
            // returned as a blank line.
            if (metricFormatted.isEmpty()) {
                raldanor.getLog(this.getClass().getName()).error("Unable to format metrics");
            } else {
                result.add(metricFormatted);
            }
        }
        return result;
    }

    /**
     * Returns session spooler path, taken from EF_SESSION_SPOOLER_DIR or derived from the statistics spooler.
     *
     * @return Session Spooler path.
     */
    private String getSessionSpoolersPath() {
        // The default argument is evaluated before getProperty runs, so the spooler lookup happens
        // even when the property is set. Two getParentFile steps climb two levels, e.g.
        // /x/spool/stats/db gives /x/spool; a shorter path yields null and a NullPointerException.
        return System.getProperty("EF_SESSION_SPOOLER_DIR",
                new File(Utils.getStatisticsSpooler(raldanor).getPath()).getParentFile().getParentFile().getAbsolutePath()
        );
    }
    
    /**
     * Returns spooler dir, taken from EF_SPOOLER_DIR or derived from the statistics spooler path.
     *
     * @return Spooler dir.
     */
    private String getSpoolersPath() {
        // Same eager default and two-level climb, but starting from the statistics spooler path
        // string.
        return System.getProperty("EF_SPOOLER_DIR",
                new File(Utils.getStatisticsSpoolerPath(raldanor)).getParentFile().getParentFile().getAbsolutePath()
        );
    }
}
