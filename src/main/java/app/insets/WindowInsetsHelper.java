/*
 * Reads the insets of the window currently shown in the given context from the window manager's
 * current metrics and wraps them in a compat insets object; instance is a shared singleton for
 * callers.
 */
package app.insets;

import compat.WindowInsetsCompat;

import runtime.NullChecks;

import android.content.Context;
import android.view.WindowInsets;
import android.view.WindowManager;

public final class WindowInsetsHelper {
  public static final WindowInsetsHelper instance = new WindowInsetsHelper();

  public final WindowInsetsCompat currentInsets(Context context) {
    NullChecks.checkParameter("context", context);
    WindowInsets windowInsets =
        context
            .getSystemService(WindowManager.class)
            .getCurrentWindowMetrics()
            .getWindowInsets();
    NullChecks.checkExpression("context.getSystemService\u2026indowMetrics.windowInsets", windowInsets);
    return WindowInsetsCompat.toWindowInsetsCompat(windowInsets, null);
  }
}
