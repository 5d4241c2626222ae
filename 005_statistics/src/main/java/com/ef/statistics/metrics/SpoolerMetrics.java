package com.ef.statistics.metrics;

import com.ef.statistics.resources.Spoolers;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Produces "spoolers.total" and "spoolers.session" metrics from a Spoolers resource, and refreshes
 * the resource once before reading. Each count is checked on its own in addMetric, so a missing
 * count removes only its own metric. One constructor takes its log from the scriptlet environment
 * under this class's name, and the other takes a log directly.
 */
public class SpoolerMetrics implements MetricType {

    private final Log          log;
    private final Spoolers spoolerResource;

    public SpoolerMetrics(ScriptletEnvironment raldanor, Spoolers spoolerResource) {
        if (raldanor == null) {
            throw new IllegalArgumentException("raldanor cannot be null");
        }
        if (spoolerResource == null) {
            throw new IllegalArgumentException("spoolerResource cannot be null");
        }
        this.spoolerResource = spoolerResource;
        this.log = raldanor.getLog(this.getClass().getName());

    }

    public SpoolerMetrics(Log log, Spoolers spoolerResource) {
        if (log == null) {
            throw new IllegalArgumentException("log cannot be null");
        }
        if (spoolerResource == null) {
            throw new IllegalArgumentException("spoolerResource cannot be null");
        }
        this.spoolerResource = spoolerResource;
        this.log = log;
    }

    @Override
    public List<Metric<String>> produceMetrics() {
        List<Metric<String>> metricList = new ArrayList<>();

        // Both counts are read after this single refresh, so they come from the same update.
        spoolerResource.updateData();

        // Add total metric to metricList
        addMetric(metricList, "spoolers.total", spoolerResource.getCount());

        // Add session metric to metricList
        addMetric(metricList, "spoolers.session", spoolerResource.getSessionsCount());
        return metricList;
    }

    /**
     * The metric is added only when the name is not blank and the count is not null. In any other
     * case an error that does not name the metric is logged.
     */
    private void addMetric(List<Metric<String>> metricList, String metricName, Integer metricValue) {
        if (StringUtils.isBlank(metricName) || metricValue == null) {
            log.error("(SpoolerMetrics) Unable to retrieve metric");
        } else {
            metricList.add(new Metric<String>(metricName, metricValue.toString()));
        }
    }

}
