package app.worker;

/**
 * Posted to the handler to hand a result to its callback.
 */
public final class ResultDelivery implements Runnable {
    public final ResultCallback callback;
    public final int kind;
    public final Object result;

    public ResultDelivery(ResultCallback callback, int kind, Object result) {
        this.callback = callback;
        this.kind = kind;
        this.result = result;
    }

    @Override
    public void run() {
        // Runs on the handler's thread; result is passed unchanged, null included.
        callback.onResult(result);
    }
}
