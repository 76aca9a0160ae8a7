// Stand-in for the requests that Play Billing's client runs for ChannelTaskRunner.
package client;

import io.flutter.plugins.inapppurchase.AcknowledgeListener;
import io.flutter.plugins.inapppurchase.ConsumeListener;

import params.RequestParams;

public interface RequestExecutor {
    void process(ActionParams params, AcknowledgeListener listener);

    void submit(RequestParams params, ConsumeListener listener);

    void dispatch(RequestParams params, ConsumeListener listener);
}
