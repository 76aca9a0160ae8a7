package io.flutter.plugin.platform;

import android.view.Window;

/**
 * Outlined calls (API 29): the system draws no contrast scrim behind the transparent bars.
 */
public final class f_2 {
    public static void n(Window window) {
        window.setStatusBarContrastEnforced(false);
    }

    public static void t(Window window) {
        window.setNavigationBarContrastEnforced(false);
    }
}
