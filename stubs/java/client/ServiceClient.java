// Stand-in for Play Billing's client. There is no store here, so nothing is paid for: a purchase
// token counts as owned only after a test's own call to own(). Acknowledging (process) answers OK
// for an owned purchase; consuming (submit, dispatch) answers OK and gives the purchase up; any
// other token answers ITEM_NOT_OWNED.
package client;

import io.flutter.plugins.inapppurchase.AcknowledgeListener;
import io.flutter.plugins.inapppurchase.ConsumeListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import params.RequestParams;

public final class ServiceClient implements RequestExecutor {
    public final List<String> log = new ArrayList<>();
    private final Set<String> owned = ConcurrentHashMap.newKeySet();

    public void own(String purchaseToken) {
        owned.add(purchaseToken);
    }

    public void logResult(int reason, int operation, ResponseResult result) {
        log.add(reason + " " + operation + " " + result.responseCode);
    }

    @Override
    public void process(ActionParams params, AcknowledgeListener listener) {
        // The listener runs before this returns; Play Billing answers asynchronously.
        listener.onAcknowledged(owned.contains(params.purchaseToken) ? ResponseResults.ok : ResponseResults.itemNotOwned);
    }

    @Override
    public void submit(RequestParams params, ConsumeListener listener) {
        listener.onConsumed(owned.remove(params.value) ? ResponseResults.ok : ResponseResults.itemNotOwned, params.value);
    }

    @Override
    public void dispatch(RequestParams params, ConsumeListener listener) {
        submit(params, listener);
    }
}
