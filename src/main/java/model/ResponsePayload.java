package model;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend's answer: how long to wait before the next request.
 */
public final class ResponsePayload {
    public final long delayMillis;

    public ResponsePayload(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    // Reads {"nextRequestWaitMillis": n}; n may be a number or a string, and is 0 when absent.
    public static ResponsePayload parse(BufferedReader reader) throws IOException {
        // The whole body is read into memory; the reader is left open for the caller.
        String body = reader.lines().collect(Collectors.joining("\n"));
        try {
            // A string value that is not numeric also gives 0.
            return new ResponsePayload(new JSONObject(body).optLong("nextRequestWaitMillis", 0L));
        } catch (JSONException e) {
            // The body goes into the message so the bad input can be seen.
            throw new IOException("Malformed response: " + body, e);
        }
    }
}
