/*
 * Foreground VpnService that builds a tun interface from a JSON config and hands it to a
 * VpnThread. Each onStartCommand first stops any running tunnel through stopVpnThread. It then
 * handles a STOP action by clearing the saved config, or else takes the config from the intent
 * (saving it to vpn_prefs) or, on a restart without one, from vpn_prefs. The config supplies the
 * address, a dotted netmask converted by netmaskToPrefixLength, optional split-tunnelling app
 * lists, and the notification settings that buildNotification reads. onDestroy also stops the
 * thread, and onStartCommand is synchronized so two starts cannot interleave their stop and start
 * steps.
 */
package com.velvitec.rubia;

import collections.CollectionUtils;

import kotlinsupport.NullChecks;

import ranges.IndexProgression;
import ranges.IndexRange;

import sequences.SequenceIterable;

import text.DelimitedRangesIterator;
import text.DelimitedRangesSequence;
import text.DelimiterMatcher;
import text.TextSearch;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.vpn.bridge.VpnThread;

import notifications.NotificationBuilder;

public final class RubiaVpnService extends VpnService {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static boolean running;
    /**
     * Set in onStartCommand from is_pro and read by buildNotification to pick its fallback text.
     */
    public volatile boolean isPro;
    /**
     * Null means buildNotification uses a string resource; an empty notification_text in the
     * config is stored as null.
     */
    public volatile String notificationText;
    /**
     * The tunnel thread that is currently running, and the thread that stopVpnThread waits on.
     */
    public volatile Thread vpnThread;

    /**
     * Blocks until the tunnel thread has ended. The native shutdown is sent again after every 20
     * ms join that finds the thread still alive, so a shutdown request that did not take effect is
     * repeated.
     */
    public final void stopVpnThread() {
        try {
            Thread thread = this.vpnThread;
            if (thread != null && thread.isAlive()) {
                while (true) {
                    try {
                        RubiaNative.instance.shutdown();
                        thread.join(20L);
                        if (!thread.isAlive()) {
                            break;
                        }
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag before the exception leaves the loop, so
                        // callers can still see the interruption.
                        Thread.currentThread().interrupt();
                        throw e;
                    }
                }
            }
        } catch (Throwable thrown) {
            // Checked exceptions, InterruptedException included, leave unchanged as unchecked
            // throws through sneakyThrow.
            throw sneakyThrow(thrown);
        }
    }

    // Sums the set bits of every dotted octet to get the prefix length.
    public static int netmaskToPrefixLength(String netmask) {
        // The delimiter is a non-empty ".", so splitting is done by the indexOf loop below.
        String[] delimiters = {"."};
        int prefixLength = 0;
        String delimiter = delimiters[0];
        List<String> octets;
        if (delimiter.length() == 0) {
            List<String> delimiterList = Arrays.asList(delimiters);
            NullChecks.checkExpressionNotNull("asList(...)", delimiterList);
            DelimitedRangesSequence ranges = new DelimitedRangesSequence(netmask, new DelimiterMatcher(delimiterList));
            SequenceIterable rangeIterable = new SequenceIterable(ranges);
            ArrayList<String> parts = new ArrayList<>(CollectionUtils.sizeOrDefault(rangeIterable));
            octets = parts;
            DelimitedRangesIterator iterator = new DelimitedRangesIterator(ranges);
            while (iterator.hasNext()) {
                IndexProgression range = (IndexRange) iterator.next();
                int end = range.last + 1;
                parts.add(netmask.subSequence(range.first, end).toString());
            }
        } else {
            int index = TextSearch.indexOf(netmask, delimiter, 0, false);
            if (index != -1) {
                ArrayList<String> parts = new ArrayList<>(10);
                int start = 0;
                do {
                    parts.add(netmask.subSequence(start, index).toString());
                    start = delimiter.length() + index;
                    index = TextSearch.indexOf(netmask, delimiter, start, false);
                } while (index != -1);
                // The text after the last dot becomes the final octet. An empty piece, as in
                // "255..0", makes parseInt throw NumberFormatException.
                parts.add(netmask.subSequence(start, netmask.length()).toString());
                octets = parts;
            } else {
                // With no dot, the whole string is parsed as a single number.
                octets = Collections.singletonList(netmask.toString());
            }
        }
        for (String octet : octets) {
            prefixLength += Integer.bitCount(Integer.parseInt(octet));
        }
        return prefixLength;
    }

    /**
     * Must run after onCreate has created the notification channel on API 26 and later, because
     * the builder uses that channel id.
     */
    public final Notification buildNotification() {
        Intent intent = new Intent(this, MainActivity.class);
        // Tapping reuses the existing activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // API 31 and later require a mutability flag.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        String text = this.notificationText;
        if (text == null) {
            // With no custom text, the connected message depends on isPro.
            text = this.getString(this.isPro ? R.string.notification_connected_pro : R.string.notification_connected);
            NullChecks.checkExpressionNotNull("getString(...)", text);
        }
        NotificationBuilder builder = new NotificationBuilder(this, "RubiaVpnChannel");
        builder.contentTitle = NotificationBuilder.limitText(this.getString(R.string.notification_title));
        builder.contentText = NotificationBuilder.limitText(text);
        // The small icon is a platform resource.
        builder.notification.icon = android.R.drawable.ic_dialog_info;
        builder.contentIntent = contentIntent;
        // The notification stays until the service stops.
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
        builder.setFlag(Notification.FLAG_AUTO_CANCEL, false);
        builder.priority = Notification.PRIORITY_DEFAULT;
        builder.category = "service";
        builder.visibility = Notification.VISIBILITY_PUBLIC;
        Notification noti = builder.build();
        NullChecks.checkExpressionNotNull("build(...)", noti);
        return noti;
    }

    @Override // android.app.Service
    public final void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= 26) {
            // IMPORTANCE_LOW, no sound and no badge keep the ongoing VPN notification quiet. The
            // id must match the one used in buildNotification.
            NotificationChannel channel = new NotificationChannel("RubiaVpnChannel", this.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(this.getString(R.string.notification_channel_description));
            channel.setShowBadge(false);
            channel.setSound(null, null);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    @Override // android.app.Service
    public final void onDestroy() {
        stopVpnThread();
        super.onDestroy();
    }

    @Override // android.app.Service
    public final synchronized int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Any previous tunnel is stopped first, so a new config replaces it instead of a
            // second thread running alongside.
            stopVpnThread();
            String configJson;
            // STOP removes the saved config, so a later sticky restart, which arrives with a null
            // intent, finds nothing and does not reconnect.
            if (intent != null && "STOP".equals(intent.getStringExtra("action"))) {
                stopSelf();
                SharedPreferences sharedPreferences = getSharedPreferences("vpn_prefs", MODE_PRIVATE);
                NullChecks.checkExpressionNotNull("getSharedPreferences(...)", sharedPreferences);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.remove("config_json");
                editor.apply();
                return START_NOT_STICKY;
            }
            // A null intent, as delivered on a sticky restart, or an intent without configJson
            // falls back to the saved config.
            if (intent == null || (configJson = intent.getStringExtra("configJson")) == null) {
                configJson = getSharedPreferences("vpn_prefs", MODE_PRIVATE).getString("config_json", null);
            } else {
                SharedPreferences sharedPreferences = getSharedPreferences("vpn_prefs", MODE_PRIVATE);
                NullChecks.checkExpressionNotNull("getSharedPreferences(...)", sharedPreferences);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Saved so that a restart without an intent can rebuild the same tunnel.
                editor.putString("config_json", configJson);
                editor.apply();
            }
            // A missing or empty config starts nothing and leaves the service not sticky.
            if (configJson != null && configJson.length() != 0) {
                JSONObject config = new JSONObject(configJson);
                this.isPro = config.optBoolean("is_pro", false);
                String text = config.optString("notification_text", "");
                NullChecks.checkNotNull(text);
                this.notificationText = text.length() <= 0 ? null : text;
                // getString throws JSONException when address or netmask is missing, and the outer
                // catch rethrows it.
                String address = config.getString("address");
                String netmask = config.getString("netmask");
                NullChecks.checkNotNull(netmask);
                int prefixLength = netmaskToPrefixLength(netmask);
                VpnService.Builder builder = new VpnService.Builder();
                builder.setSession("RubiaVPN");
                builder.addAddress(address, prefixLength);
                // The two zero-length routes send all IPv4 and all IPv6 traffic into the tunnel.
                builder.addRoute("0.0.0.0", 0);
                builder.addRoute("::", 0);
                builder.setMtu(1320);
                builder.addDnsServer("1.1.1.1");
                builder.addDnsServer("8.8.8.8");
                JSONObject androidConfig = config.optJSONObject("android");
                JSONObject splitTunneling = androidConfig != null ? androidConfig.optJSONObject("split_tunneling") : null;
                if (splitTunneling != null) {
                    JSONArray proxyApps = splitTunneling.optJSONArray("proxy");
                    JSONArray bypassApps = splitTunneling.optJSONArray("bypass");
                    // A non-empty proxy list takes precedence: only the listed apps, plus this
                    // app, use the VPN, and the bypass list is ignored. This matters because
                    // VpnService.Builder refuses to mix allowed and disallowed applications.
                    if (proxyApps != null && proxyApps.length() > 0) {
                        try {
                            builder.addAllowedApplication(getPackageName());
                        } catch (Exception e) {
                            Log.w("RubiaVPN", "Failed to add own app to proxy list");
                        }
                        // A package that cannot be added is logged and skipped, so the remaining
                        // entries still apply.
                        for (int i = 0; i < proxyApps.length(); i++) {
                            try {
                                builder.addAllowedApplication(proxyApps.getString(i));
                            } catch (Exception e) {
                                Log.w("RubiaVPN", "Failed to add allowed app: " + proxyApps.getString(i));
                            }
                        }
                    } else if (bypassApps != null && bypassApps.length() > 0) {
                        // Only when there is no proxy list are the bypass apps excluded, while
                        // every other app is routed through the VPN.
                        for (int i2 = 0; i2 < bypassApps.length(); i2++) {
                            try {
                                builder.addDisallowedApplication(bypassApps.getString(i2));
                            } catch (Exception e) {
                                Log.w("RubiaVPN", "Failed to add disallowed app: " + bypassApps.getString(i2));
                            }
                        }
                    }
                }
                ParcelFileDescriptor tunInterface = builder.establish();
                // establish returns null when VPN consent was not given or was revoked; the
                // service still enters the foreground that startForegroundService demands, then stops.
                if (tunInterface == null) {
                    startForeground(1, buildNotification());
                    stopSelf();
                    return START_NOT_STICKY;
                }
                // The thread receives the raw JSON, the tun descriptor, the parsed config and this
                // service.
                Thread thread = new Thread(new VpnThread(configJson, tunInterface, config, this));
                this.vpnThread = thread;
                thread.start();
                // The notification is shown after the thread starts, so it reflects the isPro and
                // notificationText values read from this config.
                startForeground(1, buildNotification());
                // Sticky, so the system restarts the service and the saved config is read again.
                return START_STICKY;
            }
            return START_NOT_STICKY;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic casts are erased at runtime, so the original throwable propagates unchanged. The
        // RuntimeException return type lets callers write throw sneakyThrow(...) so the compiler
        // treats that path as ending.
        throw (T) thrown;
    }
}
