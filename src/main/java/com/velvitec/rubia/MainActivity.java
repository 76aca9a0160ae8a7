/*
 * Flutter host activity that connects the Dart side to native code and passes system results back
 * to it. configureFlutterEngine installs a crash reporter that wraps the previous default handler,
 * a method channel served by RubiaPlatformHandler, and an event channel for VPN status. Pending
 * Dart calls wait in public fields: onActivityResult answers the VPN consent call and, on
 * approval, starts RubiaVpnService with the pending config, while onRequestPermissionsResult
 * answers the permission call. onCreate makes the window edge-to-edge with transparent bars and
 * dark system icons.
 */
package com.velvitec.rubia;

import viewcompat.InsetsControllerApi26;
import viewcompat.InsetsControllerApi30;
import viewcompat.InsetsControllerLegacy;
import viewcompat.WindowDecorCompat;

import insets.InsetsControllerBase;

import kotlinsupport.NullChecks;

import contextcompat.ServiceStarter;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;

import app.platform.RubiaPlatformHandler;
import app.vpn.bridge.UncaughtExceptionReporter;
import app.vpn.bridge.EventStreamHandler;

public final class MainActivity extends FlutterActivity {
    public static EventChannel.EventSink eventSink;
    /**
     * Config text handed to RubiaVpnService once consent arrives; this class only reads it and
     * clears it in onActivityResult.
     */
    public String pendingConfigJson;
    /**
     * Dart call answered by the VPN consent outcome; it is cleared after one reply so the call is
     * answered at most once.
     */
    public MethodChannel.Result pendingResult;
    /**
     * Dart call answered by onRequestPermissionsResult, then cleared.
     */
    public MethodChannel.Result permissionResult;
    public final String methodChannelName = "rubia";
    public final String eventChannelName = "rubia/vpn_status";
    /**
     * Request codes that the two result callbacks compare against; results carrying any other code
     * are passed on untouched.
     */
    public final int vpnRequestCode = 1001;
    public final int permissionRequestCode = 1002;

    // Renders the drawable into a 48x48 PNG and returns it as Base64 without line wraps.
    public static String drawableToBase64(Drawable drawable) {
        Bitmap source;
        // Drawables that are not bitmaps, and BitmapDrawables with no bitmap, are rasterized at
        // their intrinsic size. A size of 0 or less, such as the -1 that a drawable with no
        // intrinsic size reports, falls back to 48.
        if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null) {
            int width = drawable.getIntrinsicWidth();
            if (width <= 0) {
                width = 48;
            }
            int height = drawable.getIntrinsicHeight();
            if (height <= 0) {
                height = 48;
            }
            Bitmap created = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            NullChecks.checkExpressionNotNull("createBitmap(...)", created);
            Canvas canvas = new Canvas(created);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            source = created;
        } else {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            NullChecks.checkExpressionNotNull("getBitmap(...)", bitmap);
            source = bitmap;
        }
        // Every image is forced to exactly 48x48, so the aspect ratio is not kept: a 96x48 source
        // comes out squashed horizontally.
        Bitmap scaled = Bitmap.createScaledBitmap(source, 48, 48, true);
        NullChecks.checkExpressionNotNull("createScaledBitmap(...)", scaled);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality value 80.
        scaled.compress(Bitmap.CompressFormat.PNG, 80, stream);
        // The string holds no line breaks for the channel.
        String encoded = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
        NullChecks.checkExpressionNotNull("encodeToString(...)", encoded);
        return encoded;
    }

    /**
     * Runs while the engine is attached. The Dart side must use the same channel names as
     * methodChannelName and eventChannelName.
     */
    @Override // io.flutter.embedding.android.FlutterActivity
    public final void configureFlutterEngine(FlutterEngine flutterEngine) {
        NullChecks.checkParameterNotNull("flutterEngine", flutterEngine);
        super.configureFlutterEngine(flutterEngine);
        // The current default handler is captured before it is replaced, so the reporter receives
        // it as its constructor argument.
        Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionReporter(defaultUncaughtExceptionHandler));
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), this.methodChannelName).setMethodCallHandler(new RubiaPlatformHandler(5, this));
        new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), this.eventChannelName).setStreamHandler(new EventStreamHandler());
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("RubiaMain", "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode + ", pendingResult=" + this.pendingResult);
        // Only the VPN consent code is handled here; super still receives every result afterwards.
        if (requestCode == this.vpnRequestCode) {
            // The user granted VPN consent.
            if (resultCode == RESULT_OK) {
                // Without a pending config, consent is still reported as success, but no service
                // starts.
                if (this.pendingConfigJson != null) {
                    Intent intent = new Intent(this, RubiaVpnService.class);
                    intent.putExtra("configJson", this.pendingConfigJson);
                    // From API 26, a service started from here has to be started as a foreground
                    // service, and RubiaVpnService then calls startForeground in onStartCommand.
                    if (Build.VERSION.SDK_INT >= 26) {
                        ServiceStarter.startForegroundService(this, intent);
                    } else {
                        startService(intent);
                    }
                }
                Log.d("RubiaMain", "Calling pendingResult.success(), pendingResult=" + this.pendingResult);
                if (this.pendingResult != null) {
                    this.pendingResult.success(null);
                }
            } else {
                if (this.pendingResult != null) {
                    this.pendingResult.error("VPN_PERMISSION_DENIED", "User denied VPN permission", null);
                }
            }
            // Both fields are cleared on either outcome, so a later result cannot reuse a stale
            // config or reply a second time to a Dart call that was already answered.
            this.pendingConfigJson = null;
            this.pendingResult = null;
        }
        // FlutterActivity forwards results to plugins, so requests with other codes still reach
        // them.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        NullChecks.checkExpressionNotNull("getWindow(...)", window);
        // From API 30 the window API switches edge-to-edge drawing on; older versions use the
        // legacy layout flags below.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowDecorCompat.setDecorFitsSystemWindows(window, false);
        } else {
            View decorView = window.getDecorView();
            NullChecks.checkExpressionNotNull("getDecorView(...)", decorView);
            // Lets content draw behind the bars on versions before setDecorFitsSystemWindows.
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        // A colour of 0 is fully transparent ARGB, so app content shows through both bars.
        window.setStatusBarColor(0);
        window.setNavigationBarColor(0);
        window.getDecorView();
        InsetsControllerBase insetsController;
        // The controller is chosen by API level, and each variant applies the light-bar settings
        // to this window.
        if (Build.VERSION.SDK_INT >= 30) {
            insetsController = new InsetsControllerApi30(window);
        } else if (Build.VERSION.SDK_INT >= 26) {
            insetsController = new InsetsControllerApi26(window);
        } else {
            insetsController = new InsetsControllerLegacy(window);
        }
        // Light bars mean dark icons, which stay readable over the transparent bars.
        insetsController.setLightStatusBars(true);
        insetsController.setLightNavigationBars(true);
        // On API 29 and later the system would otherwise add a contrast scrim behind the
        // transparent bars.
        if (Build.VERSION.SDK_INT >= 29) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        NullChecks.checkParameterNotNull("permissions", permissions);
        NullChecks.checkParameterNotNull("grantResults", grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == this.permissionRequestCode) {
            boolean granted = false;
            // An empty grantResults means the request was cancelled and counts as denied.
            if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                granted = true;
            }
            // The Dart call is answered once and then dropped, so a repeated callback does
            // nothing.
            if (this.permissionResult != null) {
                this.permissionResult.success(granted);
            }
            this.permissionResult = null;
        }
    }
}
