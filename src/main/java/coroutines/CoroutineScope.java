package coroutines;

import java.util.concurrent.ThreadFactory;

/**
 * The dispatcher that the jobs launched in this scope run on.
 */
public final class CoroutineScope {
    /**
     * Coroutines.launch takes every job's thread from this factory.
     */
    public final ThreadFactory dispatcher;

    public CoroutineScope(ThreadFactory dispatcher) {
        this.dispatcher = dispatcher;
    }
}
