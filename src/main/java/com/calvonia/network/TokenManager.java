/*
 * Hands out an access token for requests, cached in static fields and in preferences. It fetches a
 * new one when the stored token is empty or expires within ten seconds. A fetch decodes the
 * token's payload to store its expiry, then saves the token. Callers arriving while a fetch runs
 * get the same subject; the requesting flag clears when the fetch emits or fails.
 */
package com.calvonia.network;

import android.text.TextUtils;
import android.util.Base64;

import com.calvonia.config.preference.PreferenceHelper;
import com.calvonia.network.model.PayloadInfo;
import com.util.display.DateUtil;
import com.util.log.LogUtil;

import io.reactivex.functions.Consumer;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.atomic.AtomicBoolean;

public class TokenManager {

    private static String cachedToken = "";

    /**
     * -1 means not yet loaded; the preference default of 0 then counts as expired, since 0 minus
     * the current seconds is below 10.
     */
    private static int tokenExpireTime = -1;
    private Observable<String> tokenSource;
    private PublishSubject<String> tokenSubject;
    private AtomicBoolean requesting = new AtomicBoolean(false);

    private static class TokenHolder {

        /**
         * Class initialisation runs once, so the single instance is created lazily and only once.
         */
        private static final TokenManager instance = new TokenManager();
    }

    private TokenManager() {
        tokenSource = createTokenSource();
    }

    public static TokenManager getInstance() {
        return TokenHolder.instance;
    }

    public void clearToken() {
        // The expiry is left as is; the empty token alone makes getToken fetch again.
        saveToken("");
    }

    /**
     * The token is handed on on the main thread, where the requests waiting for it answer too: a
     * flatMap that got the token on another thread could pass their answer to the screen there.
     */
    private Observable<String> createTokenSource() {
        return ApiService.getInstance().fetchAccessToken()
                .doOnNext(token -> {
                    // The token is a JWT; its payload carries the expiry time
                    String[] split = token.split(("\\."));
                    // The second dot-separated part is the payload, decoded as URL-safe Base64.
                    String bodyJsonStr = new String(Base64.decode(split[1].getBytes(), Base64.URL_SAFE));
                    PayloadInfo payloadInfo = GsonFactory.createGson().fromJson(bodyJsonStr, PayloadInfo.class);
                    saveExpireTime(payloadInfo.getExp());
                    saveToken(token);
                    // Cleared only after the new token is stored, so a caller that then sees the
                    // flag as false finds the fresh token.
                    requesting.set(false);
                }).doOnError((Consumer<Throwable>) throwable -> {
                    requesting.set(false);
                }).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<String> getToken() {
        String token = loadToken();
        if (isTokenExpiring() || TextUtils.isEmpty(token)) {
            return getInstance().requestToken();
        } else {
            return Observable.just(token);
        }
    }

    private boolean isTokenExpiring() {
        // Example: an expiry 5 s away gives 5 < 10 and triggers a fetch; one 3,600 s away reuses
        // the stored token.
        return loadExpireTime() - DateUtil.nowSeconds() < 10;
    }

    private void saveToken(String token) {
        cachedToken = token;
        PreferenceHelper.putString("save_key_token", token);
    }

    private String loadToken() {
        if (TextUtils.isEmpty(cachedToken)) {
            cachedToken = PreferenceHelper.getString("save_key_token", "");
        }
        return cachedToken;
    }

    private int loadExpireTime() {
        if (tokenExpireTime == -1) {
            tokenExpireTime = PreferenceHelper.getInt("save_key_expire", 0);
        }
        return tokenExpireTime;
    }

    private void saveExpireTime(int expireTime) {
        tokenExpireTime = expireTime;
        PreferenceHelper.putInt("save_key_expire", expireTime);
    }

    private synchronized Observable<String> requestToken() {
        // Only the caller that flips the flag from false to true starts a fetch; the others get
        // the subject already in flight.
        if (requesting.compareAndSet(false, true)) {
            startTokenRequest();
        } else {
            LogUtil.info("token", "正在获取...");
        }
        return tokenSubject;
    }

    private void startTokenRequest() {
        LogUtil.info("token", "startTokenRequest");
        tokenSubject = PublishSubject.create();
        tokenSource.subscribe((Observer<? super String>) tokenSubject);
    }
}
