// Stand-in for a Firebase Performance trace: not the real SDK. It keeps its name, its metrics and
// when it was started and stopped (epoch milliseconds, null until then).
package com.google.firebase.perf.metrics;

import java.util.HashMap;
import java.util.Map;

public class Trace {
    public final String name;
    public final Map<String, Long> metrics = new HashMap<>();
    public Long startedAt;
    public Long stoppedAt;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        startedAt = System.currentTimeMillis();
    }

    public void stop() {
        stoppedAt = System.currentTimeMillis();
    }

    public void putMetric(String metricName, long value) {
        metrics.put(metricName, value);
    }
}
