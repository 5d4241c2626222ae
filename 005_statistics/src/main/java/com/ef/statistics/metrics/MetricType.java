package com.ef.statistics.metrics;

import java.util.List;

/**
 * A group of metrics read from one resource.
 */
public interface MetricType {

    List<Metric<String>> produceMetrics();
}
