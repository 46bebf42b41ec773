/*
 * Records diagnostics for each OkHttp call into Debugger: the method, host, path with query, the
 * connected server's IP, the DNS resolve time the shared DnsTimer holds for the host, the time
 * taken by the rest of the chain, the status code, and the request-id and Via response headers.
 */
package co.garlador.garlador;

import java.io.IOException;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

class MetricsInterceptor implements Interceptor {

    private final DnsTimer timer;

    MetricsInterceptor(DnsTimer timer) {
        this.timer = timer;
    }

    /**
     * Returns the encoded path, adding '?' and the encoded query only when a query exists; /a/b
     * with query x=1 gives /a/b?x=1, and with no query just /a/b.
     */
    static String getPathWithQuery(HttpUrl httpUrl) {
        String encodedQuery = httpUrl.encodedQuery();
        if (encodedQuery == null) {
            return httpUrl.encodedPath();
        } else {
            return httpUrl.encodedPath() + '?' + encodedQuery;
        }
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        Debugger.addString("method", request.method().toUpperCase(Locale.ENGLISH));
        Debugger.addString("host", request.url().host());
        Debugger.addString("path", getPathWithQuery(request.url()));
        String ip = chain.connection().route().socketAddress().getAddress().getHostAddress();
        Debugger.addString("serverIp", ip);

        String host = request.url().host();
        long resolveTime = timer.getResolveTimeNanos(host);
        // Nanoseconds are divided by 1,000,000 as a float, so 2,500,000 ns logs 2.5 ms.
        Debugger.addMetric("dnsResolveMs", resolveTime / 1000000f);

        // The timing covers only chain.proceed, meaning the downstream interceptors and the
        // exchange, not the logging above.
        long start = System.nanoTime();
        Response res = chain.proceed(request);
        long diff = System.nanoTime() - start;
        Debugger.addMetric("requestTimeMs", diff / 1000000f);

        Debugger.addInt("status", res.code());

        Debugger.addString("requestId", res.header("X-Request-ID"));
        Debugger.addString("via", res.header("Via"));

        return res;
    }
}
