package app.platform;

import java.net.URL;

/**
 * The status code, the URL to send to instead (on a redirect) and how long to wait before the next
 * request.
 */
public final class BackendResponse {
    public final int code;
    public final URL redirectUrl;
    /**
     * A wait in milliseconds, so 1500 means one and a half seconds.
     */
    public final long nextRequestWaitMillis;

    public BackendResponse(int code, URL redirectUrl, long nextRequestWaitMillis) {
        this.code = code;
        this.redirectUrl = redirectUrl;
        this.nextRequestWaitMillis = nextRequestWaitMillis;
    }
}
