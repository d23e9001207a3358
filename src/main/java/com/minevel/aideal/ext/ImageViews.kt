package com.minevel.aideal.ext

import android.graphics.Bitmap
import android.util.LruCache
import android.widget.ImageView
import com.minevel.aideal.RequestManager
import com.minevel.common.MinevelLogger
import com.android.volley.VolleyError
import com.android.volley.toolbox.ImageLoader

/**
 * Shared by every image load in the process and capped at 20 entries by count, not by bitmap size.
 */
private val lruCache by lazy {
    LruCache<String, Bitmap>(20)
}

/**
 * Load a remote image, and set the ImageView to its content.
 * This extension method use [RequestManager] to manage everything,
 * so all you need to do is `call it`.
 *
 * For better developer experience, an lru cache holding up to 20 images is added as well.
 *
 * @param url The image url.
 * @param placeholderImageId A resource ID for placeholder image (if any) before loading target.
 * @param errorImageId A resource ID for error page (if any) if the load failed.
 */
internal fun ImageView.loadImageByUrl(url: String, placeholderImageId: Int = 0, errorImageId: Int = 0) {
    // Zero means no resource, so no placeholder or error image is set.
    if (placeholderImageId != 0) {
        setImageResource(placeholderImageId)
    }
    // A new loader is built per call, but the queue and the static cache are shared, so a cached
    // url returns at once.
    val imageLoader = ImageLoader(RequestManager.getInstance(context).requestQueue, object : ImageLoader.ImageCache {
        override fun getBitmap(url: String): Bitmap? = lruCache.get(url)
        override fun putBitmap(url: String, bitmap: Bitmap?) {
            lruCache.put(url, bitmap)
        }
    })
    imageLoader.get(url, object : ImageLoader.ImageListener {
        override fun onErrorResponse(error: VolleyError?) {
            MinevelLogger.Loggers.e("loadImageError", error?.message)
            if (errorImageId != 0) {
                setImageResource(errorImageId)
            }
        }

        // This may run twice, first immediately with a null bitmap while loading, which leaves the
        // placeholder in place, then with the result.
        override fun onResponse(response: ImageLoader.ImageContainer?, isImmediate: Boolean) {
            response?.bitmap?.also {
                setImageBitmap(it)
            }
        }
    })
}
