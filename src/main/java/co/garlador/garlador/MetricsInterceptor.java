package co.garlador.garlador;

import java.util.Locale;

class MetricsInterceptor implements RequestInterceptor {

    private final DnsTimer timer;

    MetricsInterceptor(DnsTimer timer) {
        this.timer = timer;
    }

    /**
     * Rebuilds the path with its already-encoded query so the diagnostic tag matches the requested
     * URL; no '?' is added when there is no query.
     */
    static String getPathWithQuery(RequestUrl httpUrl) {
        String encodedQuery = httpUrl.query();
        if (encodedQuery == null) {
            return httpUrl.path();
        } else {
            return httpUrl.path() + '?' + encodedQuery;
        }
    }

    @Override
    public HttpResponse intercept(InterceptorChain chain) {
        HttpRequest request = chain.request();
        Diagnostics.tag("method", request.method().toUpperCase(Locale.ENGLISH));
        Diagnostics.tag("host", request.url().host());
        Diagnostics.tag("path", getPathWithQuery(request.url()));
        // Read before proceeding, so the tag reflects the route of the connection this request
        // goes over.
        String ip = chain.connection().route().socketAddress().getAddress().getHostAddress();
        Diagnostics.tag("serverIp", ip);

        String host = request.url().host();
        long resolveTime = timer.getResolveTimeNanos(host);
        // Nanoseconds to fractional milliseconds, e.g. 2500000 ns becomes 2.5.
        Diagnostics.tag("dnsResolveMs", resolveTime / 1000000f);

        // Times only the rest of the chain, so DNS time is reported separately and not counted
        // again.
        long start = System.nanoTime();
        HttpResponse res = chain.proceed(request);
        long diff = System.nanoTime() - start;
        Diagnostics.tag("requestTimeMs", diff / 1000000f);

        Diagnostics.metric("status", res.code());

        Diagnostics.tag("requestId", res.header("X-Request-ID"));
        Diagnostics.tag("via", res.header("Via"));

        return res;
    }
}
