package io.flutter.plugin.editing;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/**
 * Outlined calls (API 26) that make and set up the VPN's notification channel.
 */
public final class a_2 {
    // The id is the one that RubiaVpnService.buildNotification posts to.
    public static NotificationChannel a(String name) {
        return new NotificationChannel("RubiaVpnChannel", name, NotificationManager.IMPORTANCE_LOW);
    }

    // An ongoing status notification shows no badge on the launcher icon.
    public static void h(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    // Nor does it make a sound.
    public static void r(NotificationChannel channel) {
        channel.setSound(null, null);
    }
}
