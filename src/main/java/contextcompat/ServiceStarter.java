/*
 * Starts a service with Context.startForegroundService, which expects it to call startForeground
 * promptly.
 */
package contextcompat;

import android.content.Context;
import android.content.Intent;

public final class ServiceStarter {
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
