// Stand-in for Play Billing's acknowledge parameters: the purchase to acknowledge.
package client;

public final class ActionParams {
    public final String purchaseToken;

    public ActionParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }
}
