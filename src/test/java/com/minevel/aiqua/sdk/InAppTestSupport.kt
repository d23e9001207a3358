/*
 * Builds in-app campaign JSON, installs it in the test backend's user data, and serves a real PNG
 * from a local HttpServer so icon URLs really download. The image server is started lazily by the
 * first imageUrl call and kept in `images`. Every campaign calls imageUrl for its icon, so
 * building any campaign starts the server. Logged events and in-app views are then read back for
 * assertions.
 */
package com.minevel.aiqua.sdk

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.minevel.aiqua.sdk.db.logged_event.LoggedEventDatabase
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import standin.AiquaBackend
import java.io.File
import java.net.InetSocketAddress

/** Test support, not a test: campaigns for the user server stand-in and an image host for icons. */
object InAppTestSupport {
    /**
     * Read relative to the working directory, so tests must run from the module root; every
     * request gets these bytes whatever its path.
     */
    private val png = File("src/main/res/drawable/inapp_close_button.png").readBytes()
    private var images: HttpServer? = null

    /** A PNG served from 127.0.0.1 (an ephemeral port), so image caching downloads for real. */
    fun imageUrl(name: String): String {
        // Port 0 lets the OS choose a free port; later calls reuse the stored server, so all URLs
        // share that port.
        val server = images ?: HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also {
            it.createContext("/") { ex -> ex.sendResponseHeaders(200, png.size.toLong()); ex.responseBody.use { o -> o.write(png) } }
            it.start()
            images = it
        }
        return "http://127.0.0.1:${server.address.port}/$name.png"
    }

    /** The campaign JSON the user server hands out ("inApp" is what InAppContent reads). */
    fun campaign(id: Long, type: Int, event: String = "cart_viewed", extra: JSONObject = JSONObject()): JSONObject {
        val inApp = JSONObject().put("notificationId", id).put("type", type)
            .put("startTime", 1700000000L).put("endTime", 4102444800L)
            .put("icon", imageUrl("icon$id")).put("text", "Sale $id").put("deepLink", "exampleapp://sale/$id")
            .put("whenCond", JSONObject().put("eventName", event).put("operator", "").put("conditions", JSONArray()))
        // Keys from `extra` are copied last, so they overwrite defaults such as "type" or "icon".
        extra.keys().forEach { inApp.put(it, extra.get(it)) }
        return JSONObject().put("notificationId", id).put("source", "QG").put("type", "inapp").put("inApp", inApp)
    }

    fun inapp(vararg campaigns: JSONObject): JSONObject =
        JSONObject().put("inapp", JSONObject().put("versionNo", 1).put("campaigns", JSONArray(campaigns.toList())))

    /** The backend stand-in, its user server handing out [campaigns]. */
    fun startBackend(vararg campaigns: JSONObject): AiquaBackend = SdkTestEnv.startBackend().also {
        // Replaces only the "inapp" entry of the backend's "user" object, which must already exist
        // or getJSONObject throws.
        it.data().getJSONObject("user").put("inapp", inapp(*campaigns).getJSONObject("inapp"))
    }

    fun loggedEvents(): List<String> =
        LoggedEventDatabase.getInstance(RuntimeEnvironment.getApplication()).getEventsSince(0).map { it.name }

    /**
     * Events logged without parameters give an empty JSONObject, so the list has one entry per
     * event with that name.
     */
    fun loggedParams(name: String): List<JSONObject> =
        LoggedEventDatabase.getInstance(RuntimeEnvironment.getApplication()).getEventsSince(0)
            .filter { it.name == name }.map { it.parameters ?: JSONObject() }

    fun container(activity: Activity): InAppContainerView? =
        activity.findViewById<ViewGroup>(android.R.id.content)?.findViewById(com.syleza.qg.R.id.inapp_container)

    /**
     * Depth-first and pre-order: root is tested before its children, and the first match in child
     * order is returned.
     */
    fun <T : View> find(root: View, type: Class<T>): T? {
        if (type.isInstance(root)) return type.cast(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), type)?.let { return it }
        return null
    }
}
