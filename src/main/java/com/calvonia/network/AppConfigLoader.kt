/*
 * Reloads the remote app config and version info and picks a working API host. refresh clears both
 * cached values, then starts two asynchronous requests. Their callbacks store results in AppCache
 * and post tagged EventBus events for success or failure. The version request first pins the API
 * domain. On each error it switches to the next stored API host and resubscribes, until the list
 * runs out. The host that finally serves the version call is saved as the API host.
 */
package com.calvonia.network

import android.content.Context
import com.calvonia.AppCache
import com.calvonia.base.event.TaggedValueSlot
import com.calvonia.config.preference.PreferenceHelper
import com.calvonia.main.model.AppConfigModel
import com.calvonia.main.model.AppVersionModel
import com.calvonia.network.audio.ApiConfig
import com.calvonia.network.exception.ApiException
import com.calvonia.network.observer.ToastDialogObserver
import com.util.log.LogUtil
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import io.reactivex.functions.Predicate
import me.jessyan.retrofiturlmanager.RetrofitUrlManager
import org.greenrobot.eventbus.EventBus
import java.util.HashMap

class AppConfigLoader {
    companion object {
        private val loader = ConfigLoader()

        @JvmField
        val INSTANCE = AppConfigLoader()

        @JvmStatic
        fun load(context: Context) {
            loader.refresh(context)
        }
    }

    class ConfigLoader {
        fun refresh(context: Context) {
            // Readers of AppCache see null until the matching callback stores a fresh value, and
            // it stays null if that call fails.
            AppCache.setAppConfig(null)
            AppCache.setAppVersion(null)
            fetchSplashConfig(context)
            fetchAppVersion(context)
        }

        private fun fetchSplashConfig(context: Context) {
            // The config request goes to the host recorded by ApiHostSetup's last successful
            // config download.
            RetrofitUrlManager.getInstance().putDomain("lycheer_config", AppCache.getConfigHost())
            ApiService.getInstance().getAppConfig(HashMap())
                    .subscribe(SplashConfigCallback(context, context))
        }

        fun fetchAppVersion(context: Context) {
            ApiService.getInstance().getAppVersion(HashMap())
                    .compose(AppHostRetryTransformer())
                    .subscribe(AppVersionCallback(context, context))
        }

        /**
         * Builds the retry order from the hosts saved from the config server, then the current API
         * host. The built-in default is removed and the LinkedHashSet drops duplicates. For
         * example, stored {A, B} with current host B gives [A, B].
         */
        private fun getApiHostList(): List<String> {
            val apiList = LinkedHashSet(PreferenceHelper.getStringSet("ApiHostList_api_host_list", emptySet()))
            apiList.add(AppCache.getApiHost())
            apiList.remove("https://api.coursehub.example")
            return apiList.toList()
        }

        /**
         * Advances one step per call: null gives the first host, the last host gives null, and any
         * other host gives its successor. With [A, B, C]: null→A, A→B, B→C, C→null. An empty list
         * gives null at once, and a host missing from the list gives the first host.
         */
        fun nextApiHost(lastApiHost: String?): String? {
            val apiList = getApiHostList()
            if (apiList.isEmpty()) {
                return null
            }

            return if (lastApiHost == null) {
                apiList.first()
            } else if (lastApiHost == apiList.last()) {
                null
            } else {
                val nextIndex = apiList.indexOf(lastApiHost) + 1
                apiList[nextIndex]
            }
        }

        // Resets the API domain to the default when it is missing or not one of the
        // built-in hosts; failed calls are retried with the next cached host.
        class AppHostRetryTransformer<T> : ObservableTransformer<T, T> {
            /**
             * Runs when compose is called, so the domain is set while the chain is assembled,
             * before any request goes out.
             */
            override fun apply(upstream: Observable<T>): ObservableSource<T> {
                val currentDomain = RetrofitUrlManager.getInstance().fetchDomain("lycheer_api")
                if (currentDomain == null || HostUrlChecks.isCustomHost(currentDomain)) {
                    RetrofitUrlManager.getInstance()
                            .putDomain("lycheer_api", if (ApiConfig.debug)
                                AppCache.getApiHost()
                            else
                                "https://api.coursehub.example")
                }
                // Each apply creates a new predicate, so every composed request starts its host
                // walk from the first host.
                return upstream.retry(AppHostPredicate())
            }
        }

        class AppHostPredicate<T> : Predicate<T> {
            private var lastHost: String? = null

            /**
             * Called by retry on each error. True resubscribes against the domain just set; false
             * lets the error reach onFailure.
             */
            override fun test(t: T): Boolean {
                lastHost = loader.nextApiHost(lastHost)
                return if (lastHost == null) {
                    false
                } else {
                    RetrofitUrlManager.getInstance().putDomain("lycheer_api", lastHost)
                    true
                }
            }

        }

        class AppVersionCallback(
            private val context: Context,
            observerContext: Context
        ) : ToastDialogObserver<AppVersionModel>(observerContext, false) {

            override fun onSuccess(t: AppVersionModel) {
                AppCache.setAppVersion(t)
                // Reads back whichever domain served the successful attempt and stores it without
                // the URL string's trailing slash.
                val currentDomain = RetrofitUrlManager.getInstance().fetchDomain("lycheer_api").toString()
                AppCache.setApiHost(currentDomain.removeSuffix("/"))
                // Listeners tell success from failure by the tag: 324 here, 325 in onFailure. The
                // value is empty.
                EventBus.getDefault().post(TaggedValueSlot(324, ""))
            }

            override fun onFailure(ex: ApiException) {
                AppCache.setAppVersion(null)
                EventBus.getDefault().post(TaggedValueSlot(325, ""))
            }
        }

        class SplashConfigCallback(
            private val context: Context,
            observerContext: Context
        ) : ToastDialogObserver<AppConfigModel>(observerContext, false) {

            override fun onSuccess(t: AppConfigModel) {
                AppCache.setAppConfig(t)
                // Tag 322 marks a stored config and 323 a failed one.
                EventBus.getDefault().post(TaggedValueSlot(322, ""))
                LogUtil.debug("robin", "getSplashConfig, success")
            }

            override fun onFailure(ex: ApiException) {
                AppCache.setAppConfig(null)
                EventBus.getDefault().post(TaggedValueSlot(323, ""))
                LogUtil.debug("robin", "getSplashConfig, failed")
            }
        }
    }
}
