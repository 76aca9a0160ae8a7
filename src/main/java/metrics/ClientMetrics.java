/*
 * Holds the metrics a client reports. ClientMetricsBuilder fills these fields, and StoreCallback
 * groups the per-source drop counts.
 */
package metrics;

import java.util.List;

/**
 * The metrics a client reports: the counts of dropped events per log source.
 */
public final class ClientMetrics {
    /**
     * One drop reason and the number of events dropped for it.
     */
    public record Dropped(DropReason reason, long count) {
    }

    /**
     * Every drop count recorded for one log source.
     */
    public record SourceMetrics(String logSource, List<Dropped> dropped) {
    }

    public final Object window;
    public final List<SourceMetrics> sourceMetrics;
    public final Object globalMetrics;
    public final String namespace;

    public ClientMetrics(Object window, List<SourceMetrics> sourceMetrics, Object globalMetrics, String namespace) {
        this.window = window;
        this.sourceMetrics = sourceMetrics;
        this.globalMetrics = globalMetrics;
        this.namespace = namespace;
    }
}
