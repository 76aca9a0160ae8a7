package compat;

import android.view.View;
import android.view.WindowInsets;

/**
 * Window insets as the app reads them.
 */
public final class WindowInsetsCompat {
    public final WindowInsets insets;

    /**
     * Private, so every instance comes from toWindowInsetsCompat.
     */
    private WindowInsetsCompat(WindowInsets insets) {
        this.insets = insets;
    }

    // The view the insets were dispatched to is not needed here: the insets are kept as given.
    public static WindowInsetsCompat toWindowInsetsCompat(WindowInsets insets, View view) {
        return new WindowInsetsCompat(insets);
    }
}
