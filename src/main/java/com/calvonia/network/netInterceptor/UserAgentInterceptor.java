/*
 * Swaps any User-Agent a request carries for the app's own string before handing it down the
 * chain.
 */
package com.calvonia.network.netInterceptor;

import com.calvonia.network.download.UserAgent;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * UserAgent替换
 */

public class UserAgentInterceptor implements Interceptor {

    @Override public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Request.Builder requestBuilder = request.newBuilder();
        // Dropping the old header first leaves exactly one User-Agent value, the string UserAgent
        // built once at class load.
        requestBuilder.removeHeader("User-Agent")//移除旧的
                .header("User-Agent", UserAgent.USER_AGENT);//添加真正的头部

        request = requestBuilder.build();
        return chain.proceed(request);
    }
}
