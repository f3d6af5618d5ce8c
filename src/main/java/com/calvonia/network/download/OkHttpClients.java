package com.calvonia.network.download;

import com.calvonia.base.util.LogSwitchUtil;
import com.calvonia.network.netInterceptor.AuthInterceptor;
import com.calvonia.network.netInterceptor.HttpLoggingInterceptor;
import com.calvonia.network.netInterceptor.UserAgentInterceptor;

import java.util.concurrent.TimeUnit;

import me.jessyan.retrofiturlmanager.RetrofitUrlManager;

import okhttp3.OkHttpClient;

/**
 * Each factory builds a new client. All but createNewClient also overwrite the static field, so
 * the last one built wins.
 */
public class OkHttpClients {

    /**
     * Written by the three create methods; it holds only the most recently built client.
     */
    private static OkHttpClient client;

    /**
     * 创建默认的Client
     * connect timeout 30s read timeout 30s write timeout 30s
     * 添加了 Request 和 Response的日志打log
     * 添加了统一的 head头 参数
     */
    public static OkHttpClient createDefaultClient() {
        // Auth runs before User-Agent. Logging is a network interceptor, so it sees the final
        // headers and every retry or redirect.
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

        // Registering with RetrofitUrlManager lets the base URL be switched at runtime for
        // requests made by this client.
        RetrofitUrlManager.getInstance().with(clientBuilder);

        clientBuilder
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(new AuthInterceptor())
                .addInterceptor(new UserAgentInterceptor())
                .addNetworkInterceptor(createLoggingInterceptor())
                .retryOnConnectionFailure(true);

        client = clientBuilder.build();
        return client;
    }


    /**
     * 创建默认的Client
     * connect timeout 2s read timeout 2s write timeout 2s
     * 添加了 Request 和 Response的日志打log
     * 添加了统一的 head头 参数
     */
    public static OkHttpClient createShortTimeoutClient() {
        // 创建okHttpClient 管理器
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        RetrofitUrlManager.getInstance().with(clientBuilder);

        clientBuilder.connectTimeout(2, TimeUnit.SECONDS)
                .readTimeout(2, TimeUnit.SECONDS)
                .writeTimeout(2, TimeUnit.SECONDS)
                .addInterceptor(new AuthInterceptor())
                .addInterceptor(new UserAgentInterceptor())
                .addNetworkInterceptor(createLoggingInterceptor())
                .retryOnConnectionFailure(true);

        client = clientBuilder.build();

        return client;
    }


    /**
     * 创建默认的Client
     * connect timeout 2s read timeout 2s write timeout 2s
     * 添加了统一的 head头 参数
     */
    public static OkHttpClient createNoLoggingClient() {
        // 创建okHttpClient 管理器
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        RetrofitUrlManager.getInstance().with(clientBuilder);

        clientBuilder.connectTimeout(2, TimeUnit.SECONDS)
                .readTimeout(2, TimeUnit.SECONDS)
                .writeTimeout(2, TimeUnit.SECONDS)
                .addInterceptor(new AuthInterceptor())
                .addInterceptor(new UserAgentInterceptor())
                .retryOnConnectionFailure(true);

        client = clientBuilder.build();

        return client;
    }


    /**
     * 创建新的Client
     * connect timeout 30s read timeout 30s write timeout 30s
     * 添加了 Request 和 Response的日志打log
     * 添加了统一的 head头 参数
     */
    public static OkHttpClient createNewClient() {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(new AuthInterceptor())
                .addInterceptor(new UserAgentInterceptor())
                .addNetworkInterceptor(createLoggingInterceptor())
                .retryOnConnectionFailure(true);

        return clientBuilder.build();
    }



    /**
     * The client most recently built by one of the create methods, for one-off requests.
     */
    public static OkHttpClient get() {
        return client;
    }

    /**
     * 创建 Log拦截器
     */
    private static HttpLoggingInterceptor createLoggingInterceptor() {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor("okHttp");
        loggingInterceptor.setLevel(LogSwitchUtil.isNetworkLogEnabled() ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
        return loggingInterceptor;
    }

}
