/*
 * AiDeal is a process-wide singleton that wires a cache, an HTTP request queue, a socket client, a
 * behavior logger, a campaign manager and a WebView bridge, and drives them page by page.
 * configure must run first, because almost every other path reads lateinit fields that only
 * configure sets. A native page enters through startLogging, and a web page enters through
 * startLogging with a WebView followed by onPage. Either path fetches config and campaign JSON
 * into the cache and restarts the socket. The socket then calls back: onConnect sends init data,
 * onReply stores the ids, and onReceive posts campaigns to the main looper. The cached page hash
 * and dataCollectionEnabled gate stopLogging and most entry points.
 */
package com.minevel

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.WebView
import com.android.volley.toolbox.StringRequest
import com.minevel.aideal.Action
import com.minevel.aideal.ActivityHandler
import com.minevel.aideal.AiDealCacheStorage
import com.minevel.aideal.BuildConfig
import com.minevel.aideal.Attributes
import com.minevel.aideal.BehaviorLogger
import com.minevel.aideal.CampaignManager
import com.minevel.aideal.Configuration
import com.minevel.aideal.ManifestReader
import com.minevel.aideal.PageType
import com.minevel.aideal.RequestManager
import com.minevel.aideal.RollbarExceptionHandler
import com.minevel.aideal.SocketClient
import com.minevel.aideal.SystemTimer
import com.minevel.aideal.WebViewBridge
import com.minevel.aideal.WindowCallback
import com.minevel.aideal.ext.window
import com.minevel.aideal.model.CampaignAttributes
import com.minevel.aideal.model.Conversion
import com.minevel.aideal.model.InitData
import com.minevel.common.MinevelLogger
import com.minevel.common.json.deserialization.deserialize
import io.socket.client.Ack
import java.io.StringReader
import java.lang.ref.WeakReference
import org.json.JSONArray
import org.json.JSONObject

class AiDeal(private val systemTimer: SystemTimer) : SocketClient.Listener, WebViewBridge.Listener {
    /**
     * Set when a page starts logging and nulled by stopLogging; onReceive measures campaign age
     * against it.
     */
    private var contextStartAt: Long? = null
    private lateinit var aiDealCacheStorage: AiDealCacheStorage
    private lateinit var requestManager: RequestManager
    private lateinit var socket: SocketClient
    private lateinit var behaviorLogger: BehaviorLogger
    private lateinit var activityHandler: ActivityHandler
    private lateinit var campaignManager: CampaignManager
    private lateinit var manifestReader: ManifestReader
    private lateinit var webViewBridge: WebViewBridge

    private lateinit var application: Application
    private lateinit var apikey: String

    /**
     * Held weakly so the singleton does not keep a finished activity alive; readers treat a
     * cleared reference as no page.
     */
    private var contextReference: WeakReference<Context>? = null
    /**
     * Null means no page is logging; onConnect and onReceive return early until it is set.
     */
    private var pageTypes: ArrayList<PageType>? = null

    /**
     * These three native attributes feed the InitData that onConnect builds when no web init data
     * is pending.
     */
    private var loggedIn: Boolean? = null
    private var cartPrice: Float? = null
    private var itemPrice: Float? = null

    /**
     * Created on the first accepted campaign in onReceive and reused afterwards.
     */
    private var mainHandler: Handler? = null

    private var dataCollectionEnabled = false

    /**
     * onPage fills this pending web handshake, onConnect consumes it and onReply clears it.
     */
    private var initCallBackToWeb: Ack? = null
    private var initDataFromWeb: InitData? = null

    /**
     * Badge changes go to the campaignManager current at the change, so a manager replaced by
     * resetCampaignManager hears them too.
     */
    val configuration by lazy { Configuration { o, arg -> this.campaignManager.update(o, arg) } }

    /**
     * For example, an empty pageTypes with pageType X gives [X], and both absent gives an empty
     * list; a non-empty pageTypes is returned as the same list object.
     */
    private fun extractPageTypes(attributes: Attributes): ArrayList<PageType> {
        return if (attributes.pageTypes.isNullOrEmpty()) {
            if (attributes.pageType != null) {
                arrayListOf(attributes.pageType)
            } else {
                arrayListOf()
            }
        } else {
            attributes.pageTypes
        }
    }

    /**
     * Volley method 0 is GET; the URL is httpHost, apikey and "/config.json" joined with nothing
     * in between. On error only a log line is written, so any previously cached config stays in
     * place.
     */
    private fun fetchConfig(apikey: String) {
        if (isMock()) {
            this.aiDealCacheStorage.putString("aiDealConfig", this.getStringFromAssetsFile("config.json"))
        } else {
            val url = "${this.manifestReader.httpHost}${apikey}/config.json"
            this.requestManager.add(StringRequest(0, url,
                { response -> this.aiDealCacheStorage.putString("aiDealConfig", response) },
                { error -> Log.e("AID", "Fetch config.json failed!", error) }
            ))
        }
    }

    /**
     * This mirrors fetchConfig for campaign.json, caching the body under "aiDealCampaign" and
     * keeping the old value on failure.
     */
    private fun fetchCampaign(apikey: String) {
        if (isMock()) {
            this.aiDealCacheStorage.putString("aiDealCampaign", this.getStringFromAssetsFile("campaign.json"))
        } else {
            val url = "${this.manifestReader.httpHost}${apikey}/campaign.json"
            this.requestManager.add(StringRequest(0, url,
                { response -> this.aiDealCacheStorage.putString("aiDealCampaign", response) },
                { error -> Log.e("AID", "Fetch campaign.json failed!", error) }
            ))
        }
    }

    /**
     * The cached choice wins in both directions: with the manifest flag true, only a cached false
     * disables; with it false, only a cached true enables, and a missing value leaves it off.
     */
    private fun getDataCollectionEnabled(): Boolean {
        val cacheEnabled = this.aiDealCacheStorage.getBoolean("aprDataCollection")

        return if (this.manifestReader.dataCollectionEnabled) {
            // manifest true
            cacheEnabled == null || cacheEnabled == true
        } else {
            // manifest false
            cacheEnabled == true
        }
    }

    private fun isMock(): Boolean {
        return BuildConfig.FLAVOR == "mock"
    }

    /**
     * Returns an empty string when the context is gone. Lines are trimmed and joined without
     * separators, so multi-line JSON becomes a single line. startLogging and onPage set
     * contextReference before they fetch, so the mock assets can be read.
     */
    private fun getStringFromAssetsFile(fileName: String): String {
        val context = contextReference?.get() ?: return ""
        val stream = context.assets.open(fileName) ?: throw RuntimeException("Cannot open file: $fileName")
        val sb = StringBuilder()
        stream.bufferedReader().use { reader -> reader.lineSequence().forEach { sb.append(it.trim()) } }
        return sb.toString()
    }

    /**
     * Assigns every collaborator before anything else, because getDataCollectionEnabled below
     * reads both aiDealCacheStorage and manifestReader.
     */
    internal fun configure(
        aiDealCacheStorage: AiDealCacheStorage,
        requestManager: RequestManager,
        socket: SocketClient,
        behaviorLogger: BehaviorLogger,
        activityHandler: ActivityHandler,
        campaignManager: CampaignManager,
        exceptionHandler: Thread.UncaughtExceptionHandler,
        manifestReader: ManifestReader,
        webViewBridge: WebViewBridge,
        application: Application,
        apikey: String
    ) {
        this.aiDealCacheStorage = aiDealCacheStorage
        this.requestManager = requestManager
        this.socket = socket
        this.behaviorLogger = behaviorLogger
        this.activityHandler = activityHandler
        this.campaignManager = campaignManager
        this.manifestReader = manifestReader
        this.webViewBridge = webViewBridge
        this.apikey = apikey
        this.dataCollectionEnabled = getDataCollectionEnabled()

        this.application = application
        // Activity lifecycle events reach activityHandler, which was built around the same
        // behaviorLogger.
        application.registerActivityLifecycleCallbacks(this.activityHandler)
        // This replaces the default uncaught-exception handler for every thread in the process.
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler)
        MinevelLogger.Loggers.addLogger(MinevelLogger.ShareLogger())
    }

    /**
     * Builds the default object graph. behaviorLogger and campaignManager share one socket, and
     * the bridge reports back to this instance.
     */
    fun configure(application: Application, apikey: String) {
        val aiDealCacheStorage = AiDealCacheStorage(application)
        val requestManager = RequestManager.getInstance(application)
        val manifestReader = ManifestReader(application)
        val socket = SocketClient(apikey, manifestReader.socketHost)
        val behaviorLogger = BehaviorLogger(systemTimer, socket)
        val activityHandler = ActivityHandler(behaviorLogger)
        val campaignManager = CampaignManager(aiDealCacheStorage, socket)
        val exceptionHandler = RollbarExceptionHandler(
            application,
            apikey,
            aiDealCacheStorage,
            requestManager,
            manifestReader.rollbarUrl
        )
        val webViewBridge = WebViewBridge(this)

        configure(
            aiDealCacheStorage,
            requestManager,
            socket,
            behaviorLogger,
            activityHandler,
            campaignManager,
            exceptionHandler,
            manifestReader,
            webViewBridge,
            application,
            apikey
        )
    }

    internal fun getCacheStorage(): AiDealCacheStorage {
        return this.aiDealCacheStorage
    }

    /**
     * The native overload without a view passes a null nativeView into WindowCallback.
     */
    fun startLogging(context: Context?, attributes: Attributes) {
        startLogging(context, null, attributes)
    }

    /**
     * The web path only records the context, the page hash and the WebView binding here. Page
     * types, timing and the socket restart wait for onPage, which the page triggers through the
     * bridge.
     */
    fun startLogging(context: Context?, webView: WebView) {
        if (!dataCollectionEnabled) return
        if (context == null) return

        contextReference = WeakReference(context)
        // The context hash serves as the page identity; stopLogging and onConnect compare against
        // it.
        aiDealCacheStorage.putInt("aiDealCurrentPage", context.hashCode())
        webViewBridge.bind(webView)
    }

    /**
     * State is assigned before the fetches so that mock-mode asset reads find the context, and
     * before socket.connect so that onConnect finds pageTypes.
     */
    fun startLogging(context: Context?, nativeView: View?, attributes: Attributes) {
        if(!dataCollectionEnabled) return
        if(context == null) return

        val pageTypes = extractPageTypes(attributes)
        contextStartAt = systemTimer.timeInMillis
        contextReference = WeakReference(context)
        this.pageTypes = pageTypes
        loggedIn = attributes.loggedIn
        itemPrice = attributes.itemPrice
        cartPrice = attributes.cartPrice
        fetchConfig(this.apikey)
        fetchCampaign(this.apikey)

        // Disconnecting first makes each page start with a fresh socket session.
        socket.disconnect()
        aiDealCacheStorage.putInt("aiDealCurrentPage", context.hashCode())
        // The visited page is stored before startCampaign runs for the same page types.
        campaignManager.storeVisitedPage(pageTypes)
        campaignManager.startCampaign(context, pageTypes)
        socket.connect(this)
        socket.listenEvents(this)
        behaviorLogger.start()
        // Replaces the activity window's callback with one tied to behaviorLogger and the optional
        // native view.
        context.window.callback = WindowCallback(context, behaviorLogger, nativeView)
    }

    /**
     * Only the page that owns the cached hash can stop logging. For example, if A starts, then B
     * starts and the cache holds B's hash, A's later stop returns early and B keeps logging.
     */
    fun stopLogging(context: Context?) {
        if (!dataCollectionEnabled) return
        if (context == null) return

        val hashedContext = context.hashCode()
        val hashedCurrentPage = aiDealCacheStorage.getInt("aiDealCurrentPage")
        // ignore conflict
        if (hashedContext != hashedCurrentPage) return

        contextStartAt = null
        contextReference = null
        pageTypes = null
        behaviorLogger.stop()
        socket.disconnect()
        // -1 marks that no page is current.
        aiDealCacheStorage.putInt("aiDealCurrentPage", -1)
        campaignManager.cancelCountDownCoroutine(context)
    }

    /**
     * Delete attributes from cache.
     *
     */
    fun clearAttributes() {
        aiDealCacheStorage.remove("aiDealCampaignAttributes")
    }

    /**
     * Log a specific action on the shopping page.
     *
     * @param action DidRedeemCoupon terminates the running campaign.
     * DidAddToCart emits a cart button click event.
     *
     */
    fun log(action: Action) {
        // Silently ignored when no live context exists; unlike log(conversion), it does not check
        // dataCollectionEnabled.
        val context = contextReference?.get() ?: return
        when (action) {
            Action.DidAddToCart -> {
                socket.sendEmit("cart_button_click", null)
            }
            Action.DidRedeemCoupon -> {
                campaignManager.terminateCampaign(context)
            }
        }
    }

    /**
     * Null items or couponCodes give empty arrays. org.json's put with a null value removes the
     * key, so null conversion fields are absent from the payload rather than sent as null.
     */
    fun log(conversion: Conversion) {
        if (!dataCollectionEnabled) return
        val items = JSONArray()
        conversion.items?.forEach {
            items.put(JSONObject()
                .put("id", it.id)
                .put("name", it.name)
                .put("url", it.url)
                .put("price", it.price)
                .put("count", it.quantity))
        }

        val couponCodes = JSONArray()
        conversion.couponCodes?.forEach {
            couponCodes.put(it)
        }

        val data = JSONObject()
            .put("id", conversion.id)
            .put("name", conversion.name)
            .put("coupon_codes", couponCodes)
            .put("item_count", conversion.totalQuantity)
            .put("price", conversion.totalPrice)
            .put("currency", conversion.currency)
            .put("items", items)

        socket.sendConversionData(data)
    }

    /**
     * Static members
     */
    companion object {
        /**
         * Paired with the second null check inside synchronized, so concurrent first calls still
         * create one instance.
         */
        @Volatile
        private var INSTANCE: AiDeal? = null

        @JvmStatic
        fun getInstance(): AiDeal {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: AiDeal(SystemTimer()).also {
                    INSTANCE = it
                }
            }
        }
    }

    /**
     * Campaign callbacks
     */
    override fun onReceive(attributes: CampaignAttributes) {
        // For example, with a receive duration of 60000 and a start at 1000, a campaign arriving
        // at 62000 fails 1000 < 2000 and is dropped.
        if (!dataCollectionEnabled) return
        if (pageTypes == null) return

        val contextStartAt = contextStartAt ?: return

        if (contextStartAt < systemTimer.timeInMillis - BuildConfig.CAMPAIGN_RECEIVE_DURATION) return

        if (mainHandler == null) mainHandler = Handler(Looper.getMainLooper())
        // Stamps the campaign with the cached usid before it is handed off.
        attributes.receivedSid = aiDealCacheStorage.getString("aiDealUsid")
        // Campaign handling touches views, so it is posted to the main looper; pageTypes is read
        // inside the posted block, and a campaign whose page stopped logging in between is dropped.
        mainHandler!!.post { pageTypes?.let { campaignManager.onCampaignReceived(contextReference, it, attributes) } }
    }

    /**
     * Website campaign callbacks
     */
    fun onCampaignReceived(attributes: CampaignAttributes) {
        // The web path reuses onReceive, so it gets the same gating and main-thread posting.
        attributes.receivedSid = aiDealCacheStorage.getString("aiDealUsid")
        onReceive(attributes)
    }

    /**
     * Reply connectivity from socket.
     */
    override fun onReply(reply: JSONObject) {
        // JSONObject.get throws JSONException for a missing key, and the cast throws if a value is
        // not a string, so a partial reply stops before anything is cached or acknowledged.
        Log.d("AIDConnectivity / UUID ", reply["uuid"] as String)
        Log.d("AIDConnectivity / USID", reply["usid"] as String)
        Log.d("AIDConnectivity / SID", reply["sid"] as String)
        this.aiDealCacheStorage.putString("aiDealUuid", reply["uuid"] as String, 31536000)
        this.aiDealCacheStorage.putString("aiDealUsid", reply["usid"] as String)
        this.aiDealCacheStorage.putString("aiDealSid", reply["sid"] as String)

        // Answers the web page's pending ack with the full reply. The pending data is then
        // dropped, so a later onConnect builds InitData from the native attributes.
        this.initCallBackToWeb?.call(reply)
        this.initDataFromWeb = null
        this.initCallBackToWeb = null
    }


    /**
     * Connected to server
     */
    override fun onConnect() {
        // Wait PageType and InitData from Web
        val pageTypes = this.pageTypes ?: return
        // Wait contextReference from WebViewBridge
        val context = this.contextReference?.get() ?: return
        // Both the uuid and the usid come from the previous onReply, if any.
        val uuid = this.aiDealCacheStorage.getString("aiDealUuid")
        val usid = this.aiDealCacheStorage.getString("aiDealUsid")
        val hashedContext = context.hashCode()
        val hashedCurrentPage = this.aiDealCacheStorage.getInt("aiDealCurrentPage")
        // The sid is resent only when this context is still the cached current page; otherwise it
        // goes as null.
        val sid = if (hashedCurrentPage != null && hashedContext == hashedCurrentPage) {
            this.aiDealCacheStorage.getString("aiDealSid")
        } else {
            null
        }
        // Pending web init data is reused with the refreshed ids; otherwise InitData is built from
        // the native attributes.
        val initData = this.initDataFromWeb?.apply {
            this.uuid = uuid
            this.usid = usid
            this.sid = sid
        } ?: InitData(uuid, usid, sid, pageTypes, loggedIn, itemPrice, cartPrice)

        socket.sendInit(initData, this)
    }

    /**
     * Conversion reported from the web page
     */
    override fun onConversion(attr: String) {
        // Routing through log(conversion) keeps the data-collection gate on web conversions too.
        log(deserialize(StringReader(attr), Conversion::class))
    }

    /**
     * Forward events to the socket
     */
    override fun onEmit(event: String, data: Any?, callback: Ack?) {
        // Passes web page events and acks straight to the socket.
        this.socket.sendEmit(event, data, callback)
    }

    /**
     * Web behavior tracking
     */
    override fun onPage(
        initDataString: String,
        initCallBackToWeb: Ack
    ) {
        // Wait contextReference from WebViewBridge
        val context = this.contextReference?.get() ?: return
        // The context check comes before the gate, so a missing context returns even when
        // collection is enabled.
        if (!dataCollectionEnabled) return

        this.initDataFromWeb = InitData.parseInitDataFromString(initDataString)
        this.initCallBackToWeb = initCallBackToWeb

        contextStartAt = systemTimer.timeInMillis
        pageTypes = this.initDataFromWeb!!.pageTypes
        fetchConfig(this.apikey)
        fetchCampaign(this.apikey)

        // This follows the native start sequence, except that startCampaign runs on the UI thread
        // and only when the context is an Activity. Neither behaviorLogger.start nor a window
        // callback is applied here.
        socket.disconnect()
        this.initDataFromWeb!!.pageTypes.apply {
            campaignManager.storeVisitedPage(this)
            (context as? Activity)?.let {
                it.runOnUiThread {
                    campaignManager.startCampaign(context, this)
                }
            }
        }
        socket.connect(this)
        socket.listenEvents(this)
    }

    /**
     * Stop showing campaign suggestion
     */
    fun resetSessionState() {
        // Without a live context neither the suggestions are hidden nor the session is reset.
        val context = this.contextReference?.get() ?: return
        // hide all suggestions
        campaignManager.hideAll(context)
        // reset the cached session
        aiDealCacheStorage.resetSession()
    }

    /**
     * Reset Campaign Manager
     */
    fun resetCampaignManager() {
        // The configuration lambda reads this field at call time, so later badge updates reach the
        // new manager.
        this.campaignManager = CampaignManager(aiDealCacheStorage, socket)
    }

    /**
     * Set offer count down time
     */
    fun setOfferCountDownTime(seconds: Int) {
        // Delegates to whichever campaignManager is current.
        this.campaignManager.setOfferCountDownTime(seconds)
    }

    /**
     *   Set session expire time
     */
    fun setSessionExtendTime(seconds: Int) {
        // Delegates to the cache, which holds the session expiry.
        this.aiDealCacheStorage.setSessionExpires(seconds)
    }

    /**
     *   Enable/Disable data collection
     */
    fun setDataCollection(enabled: Boolean) {
        // The choice is persisted, so getDataCollectionEnabled honors it on the next configure.
        // Enabling only flips the flag; the socket reconnects on the next startLogging or onPage.
        this.dataCollectionEnabled = enabled
        this.aiDealCacheStorage.putBoolean("aprDataCollection", enabled, 31536000)
        if (enabled) return
        // destroy
        socket.disconnect()
        // Disabling hides campaigns but leaves contextReference and pageTypes set.
        contextReference?.get()?.let { campaignManager.hideAll(it) }
    }
}
