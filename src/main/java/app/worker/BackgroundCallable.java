package app.worker;

/**
 * Work that ChannelTaskRunner runs off the main thread.
 */
public interface BackgroundCallable {
    /**
     * Any exception thrown here passes to the caller that runs it.
     */
    Object call() throws Exception;
}
