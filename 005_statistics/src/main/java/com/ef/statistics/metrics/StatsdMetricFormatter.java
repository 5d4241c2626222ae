package com.ef.statistics.metrics;

/**
 * A StatsD gauge line, NAME:VALUE|g followed by a newline; "" when the name is empty or the value is not a number.
 */
public class StatsdMetricFormatter implements MetricFormatter {

    @Override
    public String format(Metric<String> metric) {
        if (metric.getName() == null || metric.getName().isEmpty() || metric.getValue() == null) {
            return "";
        }
        try {
            Double.parseDouble(metric.getValue());
        } catch (NumberFormatException e) {
            return "";
        }
        return metric.getName() + ":" + metric.getValue() + "|g\n";
    }
}
