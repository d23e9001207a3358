package com.minevel.aideal

import android.app.Application
import android.content.pm.PackageManager

internal class ManifestReader(application: Application) {

	private val MANIFEST_APR_DATA_COLLECTION_ENABLED = "apr_data_collection"

	/**
	 * Read once at construction; later metadata changes are not seen.
	 */
	private val info = application.packageManager.getApplicationInfo(
		application.packageName, PackageManager.GET_META_DATA
	)

	/**
	 * Data collection is on unless the manifest sets apr_data_collection to false, including when
	 * there is no metadata at all.
	 */
	val dataCollectionEnabled: Boolean
		get() {
			info.metaData?.let {
				return it.getBoolean(MANIFEST_APR_DATA_COLLECTION_ENABLED, true)
			}
			return true
		}
}
