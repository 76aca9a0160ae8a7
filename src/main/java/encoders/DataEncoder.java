/*
 * Holds the JSON encoder settings that a TransportBackend encodes requests with.
 */
package encoders;

import json.JsonEncoderConfig;

public final class DataEncoder {
    public final JsonEncoderConfig config;

    public DataEncoder(JsonEncoderConfig config) {
        this.config = config;
    }
}
