package coroutines;

import functions.Function2;

import java.util.concurrent.ThreadFactory;

/**
 * Starts blocks on plain threads: the blocks never suspend, so each launched job is the thread
 * that runs it.
 */
public final class Coroutines {
    public static CoroutineScope scopeOf(ThreadFactory dispatcher) {
        return new CoroutineScope(dispatcher);
    }

    public static Thread launch(CoroutineScope scope, Function2 block) {
        // The block receives this scope and a null completion, and the thread is already started
        // when launch returns.
        Thread job = scope.dispatcher.newThread(() -> block.invoke(scope, null));
        job.start();
        return job;
    }

    // Runs the block on the calling thread and returns its result.
    public static Object runBlocking(Function2 block) {
        // Jobs launched in this scope get Thread::new threads, which are not daemons.
        return block.invoke(new CoroutineScope(Thread::new), null);
    }
}
