package app.platform;

import encoders.DataEncoder;

/**
 * How requests to the backend are encoded, and how long a response may take.
 */
public final class TransportBackend {
    /**
     * Its JsonEncoderConfig decides how values without a JSON form are written.
     */
    public final DataEncoder dataEncoder;
    public final int readTimeout;

    public TransportBackend(DataEncoder dataEncoder, int readTimeout) {
        this.dataEncoder = dataEncoder;
        this.readTimeout = readTimeout;
    }
}
