// Stand-in for Flutter's ViewUtils: the view test that its view visitors run.
package io.flutter.util;

import android.view.View;

public final class ViewUtils {
    public interface ViewVisitor {
        boolean run(View view);
    }

    // Whether the view is an instance of one of the classes.
    public static boolean isInstanceOfAny(Class[] classes, View view) {
        for (Class type : classes) {
            if (type.isInstance(view)) {
                return true;
            }
        }
        return false;
    }
}
