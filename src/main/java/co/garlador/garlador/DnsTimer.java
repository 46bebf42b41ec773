package co.garlador.garlador;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Dns;

/**
 * The system DNS, timing each lookup so that the request metrics can report it for the host.
 */
class DnsTimer implements Dns {
    /**
     * Concurrent, because lookups run on OkHttp's threads while the metrics read from another
     * thread.
     */
    private final Map<String, Long> resolveTimes = new ConcurrentHashMap<String, Long>();

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        long start = System.nanoTime();
        try {
            return Dns.SYSTEM.lookup(hostname);
        } finally {
            // Recorded even when the lookup throws. A later lookup of the same host overwrites a
            // time not yet read.
            resolveTimes.put(hostname, System.nanoTime() - start);
        }
    }

    /**
     * The time of the host's last lookup, taken once: a request over a pooled connection did no
     * lookup and gets 0.
     */
    long getResolveTimeNanos(String host) {
        Long time = resolveTimes.remove(host);
        return time != null ? time : 0;
    }
}
