// Stand-in for Play Billing's consume parameters: the purchase token to consume.
package params;

public final class RequestParams {
    public final String value;

    public RequestParams(String value) {
        this.value = value;
    }
}
