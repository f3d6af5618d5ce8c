// Stand-in for RetrofitUrlManager (me.jessyan.retrofiturlmanager): host switching per request, written from the app's callers.
package me.jessyan.retrofiturlmanager;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Keeps a host per domain name (putDomain / fetchDomain) and lets the clients it is added to
 * (with) send each request to the host of its domain: a request that carries the header
 * "Domain-Name: name" loses that header and has its scheme, host and port swapped for those stored
 * under the name, keeping its path and query. A request without the header, or with a name
 * nothing is stored under, keeps its URL. Hosts can be changed at any time; the next request uses
 * the new one.
 */
public class RetrofitUrlManager {

    private static final String DOMAIN_NAME_HEADER = "Domain-Name";
    private static final RetrofitUrlManager INSTANCE = new RetrofitUrlManager();

    private final Map<String, HttpUrl> domains = new ConcurrentHashMap<>();
    private final Interceptor interceptor = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            return chain.proceed(switchHost(chain.request()));
        }
    };

    private RetrofitUrlManager() {
    }

    public static RetrofitUrlManager getInstance() {
        return INSTANCE;
    }

    /**
     * Adds the host-switching interceptor to the builder and returns the builder.
     */
    public OkHttpClient.Builder with(OkHttpClient.Builder builder) {
        return builder.addInterceptor(interceptor);
    }

    /**
     * Stores the host of url (for example "https://api.example.com") under name.
     *
     * @throws IllegalArgumentException when url is not an http or https URL
     */
    public void putDomain(String name, String url) {
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            throw new IllegalArgumentException("Not an http(s) URL for domain " + name + ": " + url);
        }
        domains.put(name, httpUrl);
    }

    /**
     * The URL stored under name, or null when none is.
     */
    public HttpUrl fetchDomain(String name) {
        return domains.get(name);
    }

    private Request switchHost(Request request) {
        String name = request.header(DOMAIN_NAME_HEADER);
        if (name == null) {
            return request;
        }
        Request.Builder builder = request.newBuilder().removeHeader(DOMAIN_NAME_HEADER);
        HttpUrl domain = domains.get(name.trim());
        if (domain != null) {
            builder.url(request.url().newBuilder()
                    .scheme(domain.scheme())
                    .host(domain.host())
                    .port(domain.port())
                    .build());
        }
        return builder.build();
    }
}
