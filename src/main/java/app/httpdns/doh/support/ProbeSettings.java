package app.httpdns.doh.support;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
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
     * Answers the address literal when a route to it exists, else null. Connecting a UDP socket
     * only picks the route: nothing is sent to the address. An IPv6 literal also sets ipv6Enabled.
     */
    public static InetAddress resolveAddress(String address) {
        InetAddress target = null;
        try (DatagramSocket socket = new DatagramSocket()) {
            InetAddress literal = InetAddress.getByName(address);
            socket.connect(new InetSocketAddress(literal, 53));
            InetAddress local = socket.getLocalAddress();
            if (local != null && !local.isAnyLocalAddress() && !local.isLinkLocalAddress()) {
                target = literal;
            }
        } catch (Exception ignored) {
        }
        if (IpAddressUtils.isIpv6(address)) {
            ipv6Enabled.set(target != null);
        }
        return target;
    }
}
