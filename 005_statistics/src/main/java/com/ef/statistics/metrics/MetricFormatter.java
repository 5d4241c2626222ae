package com.ef.statistics.metrics;

/**
 * A metric as one line of a metrics protocol; "" for a metric that cannot be written.
 */
public interface MetricFormatter {

    String format(Metric<String> metric);
}
