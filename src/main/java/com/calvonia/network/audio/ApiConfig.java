package com.calvonia.network.audio;

import com.calvonia.AppCache;
import com.calvonia.base.util.EnvironmentUtil;

/**
 * Each constant is evaluated once, when the interface is first used. Later host or environment
 * changes are not picked up.
 */
public interface ApiConfig {


    boolean debug = EnvironmentUtil.isDebugEnvironment();

    String API_HOST = AppCache.getApiHost();


    String baseUrl = debug ? EnvironmentUtil.getDebugBaseUrl() : "https://m.lecture.example";

    /**
     * The web pages (sign card, badges, complaints) live on the same H5 site as baseUrl.
     */
    String BASE_URL = baseUrl;

    String H5_BASE_URL = baseUrl;


    String collectDebugUrl = AppCache.getAuthHost() + "/oauth2/debug";
}
