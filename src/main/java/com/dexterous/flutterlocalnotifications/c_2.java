package com.dexterous.flutterlocalnotifications;

/**
 * Outlined call made before the notification channel is created; it leaves nothing to use.
 */
public final class c_2 {
    public static void n() {
    }
}
