package com.velvitec.rubia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Does the host's part around the app: creates MainActivity as Android does, plays the Dart side
 * on its channels, answers the VPN consent dialog as a user would, delivers the service intents
 * that the app starts to RubiaVpnService and runs what is posted to the main looper.
 */
public final class Host {
    public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    public final List<Object> events = new CopyOnWriteArrayList<>();
    public boolean grantConsent = true;
    public ServiceController<RubiaVpnService> service;
    private int startId;

    public Host(EventChannel.EventSink listener) {
        ((EventChannel.StreamHandler) handler("rubia/vpn_status")).onListen(null, event -> {
            events.add(event);
            listener.success(event);
        });
    }

    public Object handler(String channel) {
        return activity.getFlutterEngine().getBinaryMessenger().handlers.get(channel);
    }

    /**
     * What a call was answered, as the Dart side gets it.
     */
    public static final class Answer implements MethodChannel.Result {
        public volatile Object value;
        public volatile String text;

        @Override
        public void success(Object result) {
            value = result;
            text = "success " + result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            value = errorCode;
            text = "error " + errorCode + ": " + errorMessage;
        }

        @Override
        public void notImplemented() {
            text = "not implemented";
        }
    }

    // Calls a method on the "rubia" channel and waits a bounded time for its answer.
    public Answer call(String method, Object argument) {
        Answer answer = new Answer();
        ((MethodChannel.MethodCallHandler) handler("rubia")).onMethodCall(new MethodCall(method, argument), answer);
        await(() -> answer.text != null, 5000);
        return answer;
    }

    // Plays the host's part until the condition holds, for at most the given time.
    public boolean await(BooleanSupplier condition, long millis) {
        long deadline = System.currentTimeMillis() + millis;
        while (true) {
            ShadowActivity shadowActivity = shadowOf(activity);
            ShadowActivity.IntentForResult consent = shadowActivity.peekNextStartedActivityForResult();
            if (consent != null && consent.requestCode == activity.vpnRequestCode) {
                shadowActivity.getNextStartedActivityForResult();
                if (grantConsent) {
                    ShadowVpnService.setPrepareResult(null);
                }
                shadowActivity.receiveResult(consent.intent, grantConsent ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            }
            Intent started;
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                deliver(started);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean() || System.currentTimeMillis() > deadline) {
                return condition.getAsBoolean();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // Starts the service as Android does, creating it first when it is not running; a null intent
    // is the system's restart of a sticky service.
    public void deliver(Intent intent) {
        if (service == null) {
            service = Robolectric.buildService(RubiaVpnService.class, intent).create();
        }
        service.get().onStartCommand(intent, 0, ++startId);
        if (shadowOf(service.get()).isStoppedBySelf()) {
            stopService();
        }
    }

    public void stopService() {
        if (service != null) {
            service.destroy();
            service = null;
        }
    }
}
