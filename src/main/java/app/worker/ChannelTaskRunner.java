/*
 * Runs one deferred job chosen by mode, reading its three untyped slots as different types in each
 * mode. Mode 0 runs a background callable and posts the outcome to a handler. Mode 1 reports the
 * shared error result to a consume listener. Any other mode forwards request parameters and a
 * listener to a RequestExecutor method. The no-argument constructor fixes mode 0 and leaves every
 * slot for the caller to set before run.
 */
package app.worker;

import android.os.Handler;

import client.ActionParams;
import client.RequestExecutor;
import client.ResponseResult;
import client.ResponseResults;
import client.ServiceClient;

import io.flutter.plugins.inapppurchase.AcknowledgeListener;
import io.flutter.plugins.inapppurchase.ConsumeListener;

import params.RequestParams;

public final class ChannelTaskRunner implements Runnable {
    public final int mode;
    /**
     * Slots typed per mode; in mode 0, target is the callable, argument the callback and sink the
     * handler.
     */
    public Object target;
    public Object argument;
    public Object sink;

    public ChannelTaskRunner() {
        this.mode = 0;
    }

    public final void run() {
        Object obj = null;
        switch (this.mode) {
            case 0:
                // Runs the call and posts its result (null on failure) to the handler.
                try {
                    obj = ((BackgroundCallable) this.target).call();
                } catch (Exception e) {
                }
                ((Handler) this.sink).post(new ResultDelivery((ResultCallback) this.argument, 1, obj));
                return;
            case 1:
                ServiceClient serviceClient = (ServiceClient) this.target;
                serviceClient.getClass();
                // The shared error result is both logged with codes 24 and 4 and passed to the
                // listener together with the request's value.
                ResponseResult result = ResponseResults.errorResult;
                serviceClient.logResult(24, 4, result);
                String value = ((RequestParams) this.sink).value;
                ((ConsumeListener) this.argument).onConsumed(result, value);
                return;
            case 2:
                ActionParams actionParams = (ActionParams) this.argument;
                AcknowledgeListener listener = (AcknowledgeListener) this.sink;
                ((RequestExecutor) this.target).process(actionParams, listener);
                return;
            case 3:
                RequestParams submitParams = (RequestParams) this.argument;
                ConsumeListener submitListener = (ConsumeListener) this.sink;
                ((RequestExecutor) this.target).submit(submitParams, submitListener);
                return;
            default:
                // Any mode outside 0 to 3 dispatches, while modes 2 and 3 call process and submit.
                RequestParams dispatchParams = (RequestParams) this.argument;
                ConsumeListener dispatchListener = (ConsumeListener) this.sink;
                ((RequestExecutor) this.target).dispatch(dispatchParams, dispatchListener);
                return;
        }
    }

    /**
     * Constructor for the explicit modes; for modes other than 0 and 1 the target must also be a
     * RequestExecutor, or run throws ClassCastException.
     */
    public ChannelTaskRunner(ServiceClient target, Object argument, Object sink, int mode) {
        this.mode = mode;
        this.target = target;
        this.argument = argument;
        this.sink = sink;
    }
}
