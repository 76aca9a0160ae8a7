package status;

import app.vpn.bridge.RunningStateTask;

import com.velvitec.rubia.RubiaVpnService;

public final class VpnStatus {
    // Sets the flag that is_running reads and posts the change to the status channel.
    public static void setActive(boolean active) {
        // Written before the post, so the posted update never runs ahead of the flag.
        RubiaVpnService.running = active;
        RubiaVpnService.mainHandler.post(new RunningStateTask(active));
    }
}
