// Stand-in for the in_app_purchase plugin's consume listener: hands the billing result to the
// Dart side as a map.
package io.flutter.plugins.inapppurchase;

import client.ResponseResult;

import io.flutter.plugin.common.MethodChannel;

public final class d_2 {
    public final MethodChannel.Result result;

    public d_2(MethodChannel.Result result) {
        this.result = result;
    }

    public void f(ResponseResult billingResult, String purchaseToken) {
        result.success(a_2.toMap(billingResult));
    }
}
