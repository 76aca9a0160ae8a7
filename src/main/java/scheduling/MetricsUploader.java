package scheduling;

import store.EventStore;

/**
 * Uploads the client metrics of a store and then clears its drop counters.
 */
public final class MetricsUploader {
    /**
     * Both reading and clearing the drop counters go through this store.
     */
    public final EventStore store;

    public MetricsUploader(EventStore store) {
        this.store = store;
    }
}
