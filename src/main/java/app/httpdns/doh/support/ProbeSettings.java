package app.httpdns.doh.support;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * What the network probe found: the probe targets this device has a route to, and whether IPv6
 * is usable (which decides whether IPv6 addresses are asked for).
 */
public class ProbeSettings {
    public static final AtomicReference<InetAddress> ipv4Target = new AtomicReference<>();
    public static final AtomicReference<InetAddress> ipv6Target = new AtomicReference<>();
    public static final AtomicBoolean ipv6Enabled = new AtomicBoolean(false);

    /**
     * Answers the address literal when this device has a route for it (an interface that is up
     * with a usable address of the same family and scope), else null. Nothing is sent to, or
     * connected to, the address. An IPv6 literal also sets ipv6Enabled.
     */
    public static InetAddress resolveAddress(String address) {
        InetAddress target = null;
        try {
            InetAddress literal = InetAddress.getByName(address);
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp()) {
                    continue;
                }
                for (InetAddress local : Collections.list(nif.getInetAddresses())) {
                    if (local.getClass() == literal.getClass() && !local.isLinkLocalAddress()
                            && local.isLoopbackAddress() == literal.isLoopbackAddress()) {
                        target = literal;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        if (IpAddressUtils.isIpv6(address)) {
            ipv6Enabled.set(target != null);
        }
        return target;
    }
}
