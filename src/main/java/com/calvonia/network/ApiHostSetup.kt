/*
 * Works out which backend hosts the app should use. It first registers the cached auth, admin,
 * new-API and gateway hosts as named URL-manager domains. Outside debug builds it then downloads
 * host lists from the primary config server, and falls back to the alternate server if that fails.
 * From those lists it saves the first reachable push and auth hosts to AppCache and stores the API
 * host list in preferences. Every request is a synchronous OkHttp execute, so checkHosts must run
 * off the main thread.
 */
package com.calvonia.network

import com.google.gson.Gson
import com.calvonia.AppCache
import com.calvonia.config.preference.PreferenceHelper
import com.calvonia.network.audio.ApiConfig
import com.calvonia.network.download.OkHttpClients
import com.calvonia.network.model.BaseUrlModel
import me.jessyan.retrofiturlmanager.RetrofitUrlManager
import okhttp3.HttpUrl
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

class ApiHostSetup {
    companion object {
        /**
         * One shared checker with no fields, so calls share only AppCache and the URL manager.
         */
        private val checker = ApiHostChecker()

        @JvmStatic
        fun checkHosts(): Boolean {
            return checker.checkHosts()
        }
    }

    class ApiHostChecker {
        fun checkHosts(): Boolean {
            updateDomains()

            // In debug builds no config server is contacted and the result is true. Otherwise a
            // false from the primary server (I/O error, no body or a bad envelope) moves on to the
            // alternate server, whose result is returned as is.
            if (ApiConfig.debug || fetchBaseUrls("https://conf.coursehub.example")) {
                return true
            }

            return fetchBaseUrls("https://conf.coursehub-alt.example")
        }

        private fun updateDomains() {
            // Runs before any download, so the domains hold the hosts cached at this moment; hosts
            // chosen later by the probes are written to AppCache only.
            val urlManager: RetrofitUrlManager = RetrofitUrlManager.getInstance()
            urlManager.putDomain("lycheer_auth", AppCache.getAuthHost())
            urlManager.putDomain("lycheer_admin", AppCache.getAdminHost())
            urlManager.putDomain("lycheer_new_api", AppCache.getNewApiHost())
            urlManager.putDomain("lycheer_gateway", AppCache.getGatewayHost())
        }

        // Loads the host lists from the config server, stores the API hosts and
        // switches to the first reachable push and auth hosts.
        private fun fetchBaseUrls(hostUrl: String): Boolean {
            var parsedUrl = HttpUrl.parse("$hostUrl/app/base_urls.json")
            val request = Request.Builder().get().url(parsedUrl!!.newBuilder().build()).build()
            try {
                val response = OkHttpClients.createShortTimeoutClient().newCall(request).execute()
                val body = response.body()
                if (body == null) {
                    return false
                }

                try {
                    val json = JSONObject(body.string())
                    if (!json.has("code") || json.optInt("code") != 0 || !json.has("data")) {
                        return false
                    }
                    // The config host is recorded once the envelope passes (code 0 with data
                    // present), before the lists are parsed or probed.
                    AppCache.setConfigHost(hostUrl)

                    val data = json.getJSONObject("data").toString()
                    val baseUrl = Gson().fromJson(data, BaseUrlModel::class.java)!!
                    if (baseUrl.push == null) {
                        baseUrl.push = ArrayList()
                    }
                    // The cached push host goes last, so it is tried only after every server
                    // candidate fails. For example, [P1, P2] becomes [P1, P2, cached], and P2 wins
                    // if P1 errors.
                    baseUrl.push.add(AppCache.getPushHost())
                    // Stops at the first success. If none succeed, the stored push host is left
                    // unchanged and the method still returns true.
                    for (url in baseUrl.push) {
                        if (probePushUrl(url)) {
                            break
                        }
                    }

                    if (baseUrl.api == null) {
                        baseUrl.api = ArrayList()
                    }

                    val apiList = baseUrl.api as ArrayList<String>
                    // API hosts are saved as a set without probing; AppConfigLoader reads this key
                    // back to build its retry order.
                    PreferenceHelper.putStringSet("ApiHostList_api_host_list", apiList.toSet())

                    if (baseUrl.auth == null) {
                        baseUrl.auth = ArrayList()
                    }
                    // Same fallback as push: the cached auth host is the last candidate.
                    baseUrl.auth.add(AppCache.getAuthHost())
                    for (url in baseUrl.auth) {
                        if (probeAuthUrl(url)) {
                            break
                        }
                    }
                    return true
                } catch (e: JSONException) {
                    return false
                }
            } catch (e: IOException) {
                e.printStackTrace()
                return false
            }
        }

        /**
         * Any completed GET with a 2xx status counts as reachable and makes the URL the auth host.
         * A non-2xx status or an I/O error returns false and leaves AppCache untouched.
         */
        private fun probeAuthUrl(url: String): Boolean {
            var parsedUrl = HttpUrl.parse(url)
            val request = Request.Builder().get().url(parsedUrl!!.newBuilder().build()).build()
            try {
                val response = OkHttpClients.createDefaultClient().newCall(request).execute()
                response.close()
                if (!response.isSuccessful) {
                    return false
                }

                AppCache.setAuthHost(url)
                return true
            } catch (e: IOException) {
                e.printStackTrace()
                return false
            }
        }

        /**
         * Same check as probeAuthUrl, but a success stores the push host.
         */
        private fun probePushUrl(url: String): Boolean {
            var parsedUrl = HttpUrl.parse(url)
            val request = Request.Builder().get().url(parsedUrl!!.newBuilder().build()).build()
            try {
                val response = OkHttpClients.createDefaultClient().newCall(request).execute()
                response.close()
                if (!response.isSuccessful) {
                    return false
                }

                AppCache.setPushHost(url)
                return true
            } catch (e: IOException) {
                e.printStackTrace()
                return false
            }
        }
    }
}
