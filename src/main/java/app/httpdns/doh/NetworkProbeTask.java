/*
 * Resolves two fixed literal addresses, IPv6 first and then IPv4, through ProbeSettings and stores
 * each result in the matching probe target.
 */
package app.httpdns.doh;

import java.util.concurrent.Callable;

import app.httpdns.doh.support.ProbeSettings;

@SuppressWarnings("unused")
public class NetworkProbeTask implements Callable {
    @Override
    public Object call() {
        ProbeSettings.ipv6Target.set(ProbeSettings.resolveAddress("2001:4860:4860::8888"));
        ProbeSettings.ipv4Target.set(ProbeSettings.resolveAddress("8.8.8.8"));
        return null;
    }
}
