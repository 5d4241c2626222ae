package com.ef.statistics.metrics;

import java.util.ArrayList;
import java.util.List;

/**
 * Several metric groups producing their metrics one after the other, in the order they were added.
 */
public class CompositeMetrics implements MetricType {

    private final List<MetricType> metricTypes = new ArrayList<>();

    public void add(MetricType metricType) {
        metricTypes.add(metricType);
    }

    @Override
    public List<Metric<String>> produceMetrics() {
        List<Metric<String>> metrics = new ArrayList<>();
        for (MetricType metricType : metricTypes) {
            metrics.addAll(metricType.produceMetrics());
        }
        return metrics;
    }
}
