/*
 * Immutable pair of a metric name and its value, each set once in the constructor and read back
 * through a getter.
 */
package com.ef.statistics.metrics;

/**
 * One named value, e.g. cpu.loadAvg = 0.42.
 */
public class Metric<T> {

    private final String name;
    private final T value;

    public Metric(String name, T value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public T getValue() {
        return value;
    }
}
