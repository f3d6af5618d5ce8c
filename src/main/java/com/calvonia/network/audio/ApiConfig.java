package com.calvonia.network.audio;

import com.calvonia.AppCache;
import com.calvonia.base.util.EnvironmentUtil;

/**
 * Each constant is evaluated once, when the interface is first used. Later host or environment
 * changes are not picked up.
 */
public interface ApiConfig {


    boolean debug = EnvironmentUtil.isDebugEnvironment();

    String apiHost = AppCache.getApiHost();


    String baseUrl = debug ? EnvironmentUtil.getDebugBaseUrl() : "https://m.lecture.example";


    String oauthDebugUrl = AppCache.getAuthHost() + "/oauth2/debug";
}
