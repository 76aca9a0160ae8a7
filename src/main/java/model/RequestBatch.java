package model;

import java.util.List;

/**
 * The log requests sent to the backend in one call.
 */
public final class RequestBatch {
    /**
     * Held as given, so later changes to the list show here.
     */
    public final List<Object> logRequests;

    public RequestBatch(List<Object> logRequests) {
        this.logRequests = logRequests;
    }
}
