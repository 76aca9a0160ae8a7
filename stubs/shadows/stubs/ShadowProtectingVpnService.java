// Stand-in for Android's socket protection: a Robolectric shadow of VpnService whose protect()
// succeeds for a descriptor that is open in this process, and records it.
package stubs;

import android.net.VpnService;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowProtectingVpnService extends ShadowVpnService {
    public static final List<Integer> protectedDescriptors = new CopyOnWriteArrayList<>();

    @Implementation
    protected boolean protect(int socket) {
        // Checks only that it is open; binds nothing.
        if (!new File("/proc/self/fd/" + socket).exists()) {
            return false;
        }
        protectedDescriptors.add(socket);
        return true;
    }
}
