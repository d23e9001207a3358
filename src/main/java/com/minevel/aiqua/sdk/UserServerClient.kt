/*
 * Fetches the current user's record from a user server whose base URL is read from
 * EndpointRepository once, when the client is constructed. fetchUser gathers the app id, user id
 * and feature flags, and builds a query URL with buildUrl. It checks that the URL parses as a
 * java.net.URL, then issues a GET through RestClient. A non-null response is written to
 * CacheStorage under "user_server" and passed on. A null body or a request failure falls back to
 * that cached copy, if there is one, before the error is reported.
 */
package com.minevel.aiqua.sdk

import android.app.Application
import android.net.Uri
import com.minevel.aiqua.sdk.repo.EndpointRepository
import com.minevel.common.MinevelLogger
import com.minevel.common.CacheStorage
import com.minevel.common.rest.RestClient
import org.json.JSONObject
import java.net.MalformedURLException
import java.net.URL

/**
 * The lateinit fields are assigned only by the secondary constructor, so instances must be created
 * through it; the bare primary constructor leaves them unset.
 */
internal class UserServerClient() {

    sealed class UserServerError : Exception() {
        object EmptyResponse : UserServerError()
        object InvalidUrl : UserServerError()
    }

    private lateinit var restClient: RestClient
    private lateinit var cacheStorage: CacheStorage
    private lateinit var application: Application
    private lateinit var preferenceRepository: EndpointRepository
    /**
     * This is null when the repository holds no user endpoint, and fetchUser then reports
     * InvalidUrl without making a request.
     */
    private var userServerUrl: String? = null

    constructor(application: Application, restClient: RestClient) : this() {
        this.application = application
        this.restClient = restClient
        this.cacheStorage = CacheStorage(application)
        this.preferenceRepository = EndpointRepository(application)
        this.userServerUrl = preferenceRepository.getUserEndpoint()
    }

    /**
     * Booleans are sent as "1" or "0", so inapp true and geofencing false add
     * inapp=1&geofencing=0. Callers must make sure userServerUrl is non-null first.
     */
    private fun buildUrl(
        appId: String,
        userId: String,
        inapp: Boolean,
        geofencing: Boolean,
        pushNotifications: Boolean,
        exitPush: Boolean,
        firstTime: Boolean,
    ): String {
        return Uri.parse(userServerUrl)
            .buildUpon()
            .appendQueryParameter("device", "android")
            .appendQueryParameter("appId", appId)
            .appendQueryParameter("userId", userId)
            .appendQueryParameter("inapp", if (inapp) "1" else "0")
            .appendQueryParameter("geofencing", if (geofencing) "1" else "0")
            .appendQueryParameter("pushNotifications", if (pushNotifications) "1" else "0")
            .appendQueryParameter("exitPush", if (exitPush) "1" else "0")
            .appendQueryParameter("firstTime", if (firstTime) "1" else "0")
            .toString()
    }

    private fun readCachedUser(): JSONObject? {
        return cacheStorage.getJSONObject("user_server", null)
    }

    private fun writeCachedUser(user: JSONObject) {
        cacheStorage.putJSONObject("user_server", user, 300)
    }

    fun fetchUser(
        inapp: Boolean,
        geofencing: Boolean,
        response: (JSONObject) -> Unit,
        error: (Throwable) -> Unit,
    ) {
        val appId = preferenceRepository.getAppId()
        val userId = BundleUtil.getUserId(application).toString()
        val pushNotifications = PushBooster.enabled
        val firstExit = preferenceRepository.getFirstExitPush()
        // exitPush is true only while the stored first-exit value is empty.
        val exitPush = firstExit.isEmpty()

        val userIdCreateTime = preferenceRepository.getUserIdCreateTime()
        val now = System.currentTimeMillis()
        val timeLimit = 86400000L
        // firstTime is true within 86,400,000 ms (24 hours) of the user id's creation time, so an
        // id created 3 hours ago gives true.
        val firstTime = (now - userIdCreateTime) < timeLimit

        if (userServerUrl == null) {
            MinevelLogger.e("user server url is null")
            error(UserServerError.InvalidUrl)
            return
        }
        val url = buildUrl(appId, userId, inapp, geofencing, pushNotifications, exitPush, firstTime)
        try {
            // The URL object is built only to reject a malformed URL before the request, and is
            // then discarded.
            URL(url)
        } catch (e: MalformedURLException) {
            MinevelLogger.e(e, "URL: $url is invalid")
            error(UserServerError.InvalidUrl)
            return
        }

        restClient.get(
            url,
            null,
            {
                // On a null body with a cached user, the caller receives the cached user and then
                // EmptyResponse, so both callbacks fire for one call. Without a cache, only the
                // error fires.
                if (it == null) {
                    val cached = readCachedUser()
                    if (cached != null) {
                        response(cached)
                        MinevelLogger.e("User server fetching error, using cache data")
                    }
                    error(UserServerError.EmptyResponse)
                } else {
                    writeCachedUser(it)
                    response(it)
                }
            },
            {
                val cached = readCachedUser()
                if (cached != null) {
                    response(cached)
                    MinevelLogger.e("User server fetching error, using cache data")
                }
                error(it)
            },
            connectTimeout = 10,
            readTimeout = 10
        )
    }
}
