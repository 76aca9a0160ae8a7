// Stand-in for Android's tun device: a Robolectric shadow of VpnService.Builder that records the
// tunnel's settings and whose establish() hands out one end of a pipe as the tun descriptor, or
// null, as Android does, while the VPN consent is not given.
package stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    // The builder that established the latest tunnel.
    public static volatile ShadowVpnBuilder established;

    @RealObject
    private VpnService.Builder realBuilder;
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> allowedApplications = new ArrayList<>();
    public final List<String> disallowedApplications = new ArrayList<>();
    public int mtu;
    // The tunnel's other end, kept open while the tunnel is.
    public ParcelFileDescriptor peer;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        // No address or prefix check, unlike Android, which throws on invalid ones.
        addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        this.mtu = mtu;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        // Android also throws for unknown packages or after addDisallowedApplication; not here.
        allowedApplications.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        disallowedApplications.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
            return null;
        }
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        peer = pipe[1];
        established = this;
        return pipe[0];
    }
}
