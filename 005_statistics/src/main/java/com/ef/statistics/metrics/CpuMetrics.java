/*
 * Produces the "cpu.loadAvg" metric from a Cpu resource, and refreshes the resource before reading
 * it. If the value is missing, the error is logged and the metric is left out, so the list may be
 * empty. One constructor takes its log from the scriptlet environment under this class's name, and
 * the other takes a log directly.
 */
package com.ef.statistics.metrics;

import com.ef.statistics.resources.Cpu;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;

import java.util.ArrayList;
import java.util.List;

public class CpuMetrics implements MetricType {

    Cpu cpuResource;
    Log log;

    /**
     * Both arguments are checked before the environment is used to get the log, so a null
     * environment fails with IllegalArgumentException.
     */
    public CpuMetrics(ScriptletEnvironment raldanor, Cpu cpuResource) {
        if (cpuResource == null) {
            throw new IllegalArgumentException("cpuResource cannot be null");
        }

        if (raldanor == null) {
            throw new IllegalArgumentException("raldanor cannot be null");
        }

        this.log = raldanor.getLog(this.getClass().getName());
        this.cpuResource = cpuResource;

    }

    public CpuMetrics(Log log, Cpu cpuResource) {
        if (cpuResource == null) {
            throw new IllegalArgumentException("cpuResource cannot be null");
        }

        if (log == null) {
            throw new IllegalArgumentException("log cannot be null");
        }
        this.log = log;
        this.cpuResource = cpuResource;

    }

    @Override
    public List<Metric<String>> produceMetrics() {
        List<Metric<String>> metricList = new ArrayList<>();

        // updateData must run before the getter so the value read is current.
        cpuResource.updateData();

        // Add loadAvg metric to metricList
        Double loadAvg = cpuResource.getLoadAvg();
        if (loadAvg != null) {
            metricList.add(new Metric<String>("cpu.loadAvg", loadAvg.toString()));
        } else {
            log.error("(CpuMetrics) Unable to collect values for: loadAvg");
        }

        return metricList;
    }

}
