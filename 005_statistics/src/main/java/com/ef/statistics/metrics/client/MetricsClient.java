package com.ef.statistics.metrics.client;

import java.io.IOException;
import java.util.List;

/**
 * Sends formatted metric lines to a metrics server.
 */
public interface MetricsClient {

    void sendMetrics(List<String> metricList) throws IOException;
}
