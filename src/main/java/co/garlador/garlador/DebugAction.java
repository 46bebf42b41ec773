package co.garlador.garlador;

import java.util.HashMap;
import java.util.Map;

/**
 * One instrumented action: its domain, its thread and the properties recorded on it until it
 * finishes.
 */
class DebugAction {
    final String domain;
    final String threadName;
    final Map<String, Object> properties = new HashMap<String, Object>();
    /**
     * Transient, so serializers skip it; only durationMs is sent.
     */
    private final transient long startNanos;

    DebugAction(String domain, String sampled) {
        this.domain = domain;
        this.threadName = Thread.currentThread().getName();
        this.startNanos = System.nanoTime();
        properties.put("sampled", sampled);
    }

    void finish() {
        // Dividing nanoseconds by 1E06F gives float milliseconds, for example 2,500,000 ns gives
        // 2.5. A second finish overwrites the value.
        properties.put("durationMs", (System.nanoTime() - startNanos) / 1E06F);
    }

    void appendTo(StringBuilder sb) {
        sb.append(domain).append(' ').append(properties);
    }
}
