package app.worker;

/**
 * Receives the result of a BackgroundCallable on the handler's thread.
 */
public interface ResultCallback {
    /**
     * result is whatever the callable returned, possibly null.
     */
    void onResult(Object result);
}
