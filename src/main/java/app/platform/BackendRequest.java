package app.platform;

import java.net.URL;

import model.RequestBatch;

/**
 * A batch to send to the backend at url, with the API key when there is one.
 */
public final class BackendRequest {
    /**
     * Fields are set once; the batch is held as given, not copied.
     */
    public final URL url;
    public final String apiKey;
    public final RequestBatch body;

    public BackendRequest(URL url, String apiKey, RequestBatch body) {
        this.url = url;
        this.apiKey = apiKey;
        this.body = body;
    }
}
