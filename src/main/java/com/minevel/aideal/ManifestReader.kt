/*
 * Reads SDK settings from the host app's manifest meta-data, which is fetched once through
 * PackageManager when the reader is built. Each property falls back to a built-in value when the
 * app has no meta-data bundle or the key is missing.
 */
package com.minevel.aideal

import android.app.Application
import android.content.pm.PackageManager

internal class ManifestReader(application: Application) {

	private val MANIFEST_APR_DATA_COLLECTION_ENABLED = "apr_data_collection"
	private val MANIFEST_APR_HTTP_HOST = "apr_http_host"
	private val MANIFEST_APR_SOCKET_HOST = "apr_socket_host"
	private val MANIFEST_APR_ROLLBAR_URL = "apr_rollbar_url"

	private val info = application.packageManager.getApplicationInfo(
		application.packageName, PackageManager.GET_META_DATA
	)

	/**
	 * Returns true both when the bundle is absent and when the key is unset, so data collection
	 * stays on unless it is set to false.
	 */
	val dataCollectionEnabled: Boolean
		get() {
			info.metaData?.let {
				return it.getBoolean(MANIFEST_APR_DATA_COLLECTION_ENABLED, true)
			}
			return true
		}

	/**
	 * Server addresses; a manifest meta-data entry replaces the default, e.g. to reach a test server.
	 */
	val httpHost: String
		get() = info.metaData?.getString(MANIFEST_APR_HTTP_HOST) ?: "https://deals.example/api/v1/"

	val socketHost: String
		get() = info.metaData?.getString(MANIFEST_APR_SOCKET_HOST) ?: "https://visitor-fleet.example/"

	val rollbarUrl: String
		get() = info.metaData?.getString(MANIFEST_APR_ROLLBAR_URL) ?: "https://api.rollbar.com/api/1/item/"
}
