// Stand-in for the requests that Play Billing's client runs for ChannelTaskRunner.
package client;

import io.flutter.plugins.inapppurchase.a_2;
import io.flutter.plugins.inapppurchase.d_2;

import params.RequestParams;

public interface RequestExecutor {
    void process(ActionParams params, a_2 listener);

    void submit(RequestParams params, d_2 listener);

    void dispatch(RequestParams params, d_2 listener);
}
