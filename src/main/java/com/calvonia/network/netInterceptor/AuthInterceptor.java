/*
 * Adds auth headers to each request, reading the tokens from AppCache on every call, so a new
 * token takes effect without rebuilding the client.
 */
package com.calvonia.network.netInterceptor;

import com.calvonia.AppCache;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 添加token
 */

public class AuthInterceptor implements Interceptor{

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Request.Builder builder = request.newBuilder();

        builder.header("Authorization", AppCache.getToken());
        builder.header("Login-Token", AppCache.getPushToken());

        // A plain prefix match on the full URL decides which requests also send the token as an
        // id_token cookie.
        if (request.url().toString().startsWith(AppCache.getAuthHost())) {
            builder.header("Cookie", "id_token=" + AppCache.getToken());
        }

        return chain.proceed(builder.build());
    }
}
