// Stand-in for Play Billing's result of a request (Play Billing is not available here).
package client;

public final class ResponseResult {
    public final int responseCode;
    public final String debugMessage;

    public ResponseResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }
}
