// Stand-in for the in_app_purchase plugin's acknowledge listener: hands the billing result to
// the Dart side as a map.
package io.flutter.plugins.inapppurchase;

import client.ResponseResult;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public final class AcknowledgeListener {
    public final MethodChannel.Result result;

    public AcknowledgeListener(MethodChannel.Result result) {
        this.result = result;
    }

    public void onAcknowledged(ResponseResult billingResult) {
        result.success(toMap(billingResult));
    }

    static Map<String, Object> toMap(ResponseResult billingResult) {
        Map<String, Object> map = new HashMap<>();
        map.put("responseCode", billingResult.responseCode);
        map.put("debugMessage", billingResult.debugMessage);
        return map;
    }
}
