package transport;

/**
 * The backend that events are sent to, with their priority and the backend's extras.
 */
public final class TransportContext {
    public final String backendName;
    public final int priority;
    public final byte[] extras;

    public TransportContext(String backendName, int priority, byte[] extras) {
        this.backendName = backendName;
        this.priority = priority;
        this.extras = extras;
    }
}
