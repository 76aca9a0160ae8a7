package coroutines;

import java.util.concurrent.ThreadFactory;

public final class DispatcherSet {
    // Daemon threads, so a job still blocked in I/O never keeps the process alive.
    public static final ThreadFactory background = runnable -> {
        // Every thread from this factory has the same name, background.
        Thread thread = new Thread(runnable, "background");
        thread.setDaemon(true);
        return thread;
    };
}
