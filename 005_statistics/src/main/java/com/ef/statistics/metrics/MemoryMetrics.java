package com.ef.statistics.metrics;

import com.ef.statistics.resources.Memory;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Produces "memory.used" and "memory.free" metrics from a Memory resource, and refreshes the
 * resource once before reading. Each value is checked on its own in addMetric, so the list holds
 * zero, one or two entries. One constructor takes its log from the scriptlet environment under
 * this class's name, and the other takes a log directly.
 */
public class MemoryMetrics implements MetricType {

    private final Log          log;
    private final Memory memoryResource;

    public MemoryMetrics(ScriptletEnvironment raldanor, Memory memoryResource) {
        if (raldanor == null) {
            throw new IllegalArgumentException("raldanor cannot be null");
        }

        if (memoryResource == null) {
            throw new IllegalArgumentException("memoryResource cannot be null");
        }
        this.log = raldanor.getLog(this.getClass().getName());
        this.memoryResource = memoryResource;

    }

    public MemoryMetrics(Log log, Memory memoryResource) {
        if (log == null) {
            throw new IllegalArgumentException("log cannot be null");
        }

        if (memoryResource == null) {
            throw new IllegalArgumentException("memoryResource cannot be null");
        }
        this.log = log;
        this.memoryResource = memoryResource;

    }

    @Override
    public List<Metric<String>> produceMetrics() {
        List<Metric<String>> metricList = new ArrayList<>();

        // Both getters read the state from this refresh, so used and free come from the same
        // sample.
        memoryResource.updateData();

        // Add used metric to metricList
        addMetric(metricList, "memory.used", memoryResource.getUsed());

        // Add free metric to metricList
        addMetric(metricList, "memory.free", memoryResource.getFree());
        

        return metricList;
    }

    /**
     * Takes Long values, unlike the Integer helpers of the job and spooler metrics. A null value
     * or a blank name logs an error that does not name the metric, and adds nothing.
     */
    private void addMetric(List<Metric<String>> metricList, String metricName, Long metricValue) {
        if (StringUtils.isBlank(metricName) || metricValue == null) {
            log.error("(MemoryMetrics) Unable to retrieve metric");
        } else {
            metricList.add(new Metric<String>(metricName, metricValue.toString()));
        }
    }

}
