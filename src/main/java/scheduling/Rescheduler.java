package scheduling;

import store.EventStore;

import transport.TransportContext;

/**
 * Schedules an upload again for every transport context of a store.
 */
public final class Rescheduler {
    /**
     * Schedules the upload of a context's events; handed in by the caller.
     */
    public interface Scheduler {
        void schedule(TransportContext context, int attempt, boolean force);
    }

    public final EventStore store;
    public final Scheduler scheduler;

    public Rescheduler(EventStore store, Scheduler scheduler) {
        this.store = store;
        this.scheduler = scheduler;
    }
}
