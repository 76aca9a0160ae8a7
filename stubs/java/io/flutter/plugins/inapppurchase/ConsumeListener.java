// Stand-in for the in_app_purchase plugin's consume listener: hands the billing result to the
// Dart side as a map.
package io.flutter.plugins.inapppurchase;

import client.ResponseResult;

import io.flutter.plugin.common.MethodChannel;

public final class ConsumeListener {
    public final MethodChannel.Result result;

    public ConsumeListener(MethodChannel.Result result) {
        this.result = result;
    }

    public void onConsumed(ResponseResult billingResult, String purchaseToken) {
        result.success(AcknowledgeListener.toMap(billingResult));
    }
}
