/*
 * Produces four job-count metrics from a Jobs resource, in the order done, pending, running and
 * total, and refreshes the resource once before reading. Each count goes through addMetric on its
 * own, so one missing count removes only that metric. One constructor takes its log from the
 * scriptlet environment under this class's name, and the other takes a log directly.
 */
package com.ef.statistics.metrics;

import com.ef.statistics.resources.Jobs;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class JobMetrics implements MetricType {

    Jobs jobsResource;
    Log log;

    public JobMetrics(ScriptletEnvironment raldanor, Jobs jobsResource) {

        if (raldanor == null) {
            throw new IllegalArgumentException("raldanor cannot be null");
        }

        if (jobsResource == null) {
            throw new IllegalArgumentException("jobsResource cannot be null");
        }

        this.jobsResource = jobsResource;
        this.log = raldanor.getLog(this.getClass().getName());

    }

    public JobMetrics(Log log, Jobs jobsResource) {
        if (log == null) {
            throw new IllegalArgumentException("log cannot be null");
        }

        if (jobsResource == null) {
            throw new IllegalArgumentException("jobsResource cannot be null");
        }

        this.jobsResource = jobsResource;
        this.log = log;
    }

    @Override
    public List<Metric<String>> produceMetrics() {
        List<Metric<String>> metricList = new ArrayList<>();

        // All four getters read the state from this single refresh.
        jobsResource.updateData();

        // Add done metric to metricList
        addMetric(metricList, "jobs.done", jobsResource.getDoneCount());

        // Add pending metric to metricList
        addMetric(metricList, "jobs.pending", jobsResource.getPendingCount());

        // Add running metric to metricList
        addMetric(metricList, "jobs.running", jobsResource.getRunningCount());

        // Add total metric to metricList
        addMetric(metricList, "jobs.total", jobsResource.getTotalCount());

        return metricList;
    }

    /**
     * Adds the metric only when the name is not blank and the value is not null. The error log
     * does not name the metric that failed, so a null count cannot be told apart from a blank name
     * in the log.
     */
    private void addMetric(List<Metric<String>> metricList, String metricName, Integer metricValue) {
        if (StringUtils.isBlank(metricName) || metricValue == null) {
            log.error("(JobMetrics) Unable to retrieve metric");
        } else {
            metricList.add(new Metric<String>(metricName, metricValue.toString()));
        }
    }

}
