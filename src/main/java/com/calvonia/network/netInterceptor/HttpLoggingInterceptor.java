/*
 * Passes each call straight through at NONE. At BODY it logs the outgoing request before sending
 * it, then logs the response after it returns, with the round trip in milliseconds. A body is
 * printed as text only when its content type looks textual; otherwise only its length is logged. A
 * failed call is logged and its IOException rethrown unchanged.
 */
package com.calvonia.network.netInterceptor;

import com.util.log.LogUtil;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;

/**
 * Logs each request and its response under the given tag: at BODY the method, URL, headers and
 * bodies; at NONE nothing. OkHttpClients picks the level from the network-log switch.
 */
public class HttpLoggingInterceptor implements Interceptor {

    public enum Level {
        NONE,
        BODY
    }

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final String tag;
    /**
     * Volatile, so a level set on one thread is seen by calls running on another. Each intercept
     * reads it once, at the start.
     */
    private volatile Level level = Level.NONE;

    public HttpLoggingInterceptor(String tag) {
        this.tag = tag;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (level == Level.NONE) {
            return chain.proceed(request);
        }

        StringBuilder out = new StringBuilder();
        out.append("--> ").append(request.method()).append(' ').append(request.url()).append('\n');
        appendHeaders(out, request.headers());
        RequestBody requestBody = request.body();
        if (requestBody != null) {
            if (requestBody.contentType() != null) {
                out.append("Content-Type: ").append(requestBody.contentType()).append('\n');
            }
            if (isText(requestBody.contentType())) {
                Buffer buffer = new Buffer();
                // The body is copied into a buffer and decoded with charsetOf, which falls back to
                // UTF-8.
                requestBody.writeTo(buffer);
                out.append(buffer.readString(charsetOf(requestBody.contentType()))).append('\n');
            } else {
                // contentLength is -1 when the length is unknown, so the log can read "(-1-byte
                // body)".
                out.append("(").append(requestBody.contentLength()).append("-byte body)\n");
            }
        }
        LogUtil.debug(tag, out.toString());

        long start = System.nanoTime();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            LogUtil.debug(tag, "<-- HTTP FAILED: " + e);
            throw e;
        }
        // Nanoseconds are converted to milliseconds, rounding down: 2,500,000 ns logs as 2ms.
        long tookMs = (System.nanoTime() - start) / 1000000L;

        StringBuilder in = new StringBuilder();
        in.append("<-- ").append(response.code()).append(' ').append(response.message()).append(' ')
                .append(response.request().url()).append(" (").append(tookMs).append("ms)\n");
        appendHeaders(in, response.headers());
        ResponseBody responseBody = response.body();
        if (responseBody != null) {
            if (isText(responseBody.contentType())) {
                // peekBody leaves the body for the caller to read.
                in.append(response.peekBody(Long.MAX_VALUE).string()).append('\n');
            } else {
                in.append("(").append(responseBody.contentLength()).append("-byte body)\n");
            }
        }
        LogUtil.debug(tag, in.toString());
        return response;
    }

    private static void appendHeaders(StringBuilder builder, Headers headers) {
        for (int i = 0; i < headers.size(); i++) {
            builder.append(headers.name(i)).append(": ").append(headers.value(i)).append('\n');
        }
    }

    private static boolean isText(MediaType contentType) {
        if (contentType == null) {
            return false;
        }
        String subtype = contentType.subtype();
        return "text".equals(contentType.type()) || subtype.contains("json") || subtype.contains("xml")
                || subtype.contains("x-www-form-urlencoded") || subtype.contains("html");
    }

    private static Charset charsetOf(MediaType contentType) {
        // charset(UTF8) returns UTF-8 when the type names no charset; the null checks cover a
        // missing content type.
        Charset charset = contentType == null ? null : contentType.charset(UTF8);
        return charset == null ? UTF8 : charset;
    }
}
