/*
 * Fetches a RemoteConfig, reporting through a success or an error callback.
 */
package com.minevel.aiqua.sdk.remoteconfig

interface RemoteConfigSource {
    fun fetch(response: (RemoteConfig) -> Unit, error: (Throwable) -> Unit)
}
