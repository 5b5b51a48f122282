package com.tortenex.server.actionlog.monitoring;

import java.util.List;

/**
 * A class implementing this interface produces metrics.
 */
@FunctionalInterface
public interface MetricProducer {
    /**
     * Produces one or more metrics.
     * @param timeStamp the time stamp
     * @param metricsContainer list that will be mutated with the metrics that this producer wants to emit
     */
    void produceMetrics(long timeStamp, List<Metric> metricsContainer);
}
