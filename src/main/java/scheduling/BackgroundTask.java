/*
 * Answers a Flutter method call with the installed applications that the package manager returns.
 * run builds one map per app, with its package name, its label and its icon as text from
 * MainActivity.drawableToBase64. It then passes the whole list to result.success.
 */
package scheduling;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.velvitec.rubia.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Work run on its own thread for a method call, which it answers when done. Kind 2 lists the
 * installed apps.
 */
public final class BackgroundTask implements Runnable {
    public final MainActivity activity;
    /**
     * run does not read kind; it always lists the apps.
     */
    public final int kind;
    public final MethodChannel.Result result;

    public BackgroundTask(MainActivity activity, int kind, MethodChannel.Result result) {
        this.activity = activity;
        this.kind = kind;
        this.result = result;
    }

    @Override
    public void run() {
        PackageManager packageManager = activity.getPackageManager();
        List<Map<String, Object>> apps = new ArrayList<>();
        for (ApplicationInfo info : packageManager.getInstalledApplications(0)) {
            Map<String, Object> app = new HashMap<>();
            app.put("packageName", info.packageName);
            app.put("label", packageManager.getApplicationLabel(info).toString());
            app.put("icon", MainActivity.drawableToBase64(packageManager.getApplicationIcon(info)));
            apps.add(app);
        }
        // The answer is sent only after every app is read; if the loop throws, success is never
        // called.
        result.success(apps);
    }
}
