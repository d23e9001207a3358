/*
 * Wraps a socket.io connection: connect registers connection handlers, listenEvents handles
 * server-pushed campaigns, and the send methods emit named events, mostly with JSON built from
 * serialized model objects. Conversion data is gated on the init handshake: sendConversionData
 * stores the payload, and it is emitted only once receivedInitAck is set by the init
 * acknowledgement, either at once or from inside that ack callback. Only one conversion is held,
 * so a later call replaces an unsent one. disconnect clears the flag and removes every handler, so
 * connect and listenEvents must be called again after reconnecting.
 */
package com.minevel.aideal

import android.util.Log
import com.minevel.aideal.model.CampaignAttributes
import com.minevel.aideal.model.CampaignInteractionEvent
import com.minevel.aideal.model.InitData
import com.minevel.common.json.deserialization.deserialize
import com.minevel.common.json.serialization.serialize
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import java.io.StringReader
import java.net.URISyntaxException
import org.json.JSONArray
import org.json.JSONObject

open class SocketClient {
    private val socket: Socket

    @Throws(URISyntaxException::class)
    internal constructor(apikey: String, host: String) {
        // With no primary constructor, property initializers run before this constructor body, so
        // MULTIPLEX and TRANSPORTS below are already set here.
        val options = IO.Options().apply {
            multiplex = MULTIPLEX
            transports = TRANSPORTS
        }
        // The URL is host followed directly by apikey, with no separator added.
        socket = IO.socket("$host$apikey", options)
    }

    constructor(socket: Socket) {
        this.socket = socket
    }

    /**
     * False makes IO.socket create a new connection rather than reuse a cached one for the same
     * host.
     */
    private var MULTIPLEX = false
    private val TRANSPORTS = arrayOf("websocket", "polling")

    /**
     * Written from the init ack callback and read from callers of sendConversionData, so it is
     * volatile.
     */
    @Volatile
    private var receivedInitAck = false
    private var pendingConversion: JSONObject? = null

    interface Listener {
        /**
         * When receive the connect ack from server, the event will trigger
         */
        fun onConnect()

        /**
         * When receive server push event, the event will trigger
         */
        fun onReceive(data: CampaignAttributes)

        /**
         * When receive server reply of init event, the event will trigger
         */
        fun onReply(data: JSONObject)
    }

    private fun sendCampaignReceiveEvent(data: JSONObject) {
        socket.emit("campaign_receive", data)
    }

    private fun sendPendingConversionData() {
        // Before the init ack the payload stays in pendingConversion and is retried from the ack
        // callback.
        if (!receivedInitAck) return
        val conversion = pendingConversion ?: return

        sendEmit("conversion", conversion)
        // Cleared after sending, so a later init ack does not resend the same conversion.
        pendingConversion = null
    }

    /**
     * Connect to socket.io server, and invoke [SocketClient.Listener.onConnect] when receive
     * successful socket connection
     */
    fun connect(listener: Listener) {
        // Both the first connect and each reconnect call onConnect, so the listener runs again
        // after every reconnection.
        socket.on(Socket.EVENT_CONNECT) {
            Log.d("AIDConnectivity", "connect")
            listener.onConnect()
        }
        socket.on(Socket.EVENT_CONNECT_ERROR) { Log.d("AIDConnectivity", "connect_error") }
        socket.on("reconnect") {
            Log.d("AIDConnectivity", "reconnect")
            listener.onConnect()
        }
        socket.connect()
    }

    fun disconnect() {
        receivedInitAck = false
        // off() with no arguments drops all handlers, including those from connect and
        // listenEvents.
        socket.off()
        socket.close()
    }

    fun listenEvents(listener: Listener) {
        socket.on("ReceiveCampaign") {
            Log.d("AIDConnectivity", "ReceiveCampaign")
            // The first argument must be a JSONObject; receipt is acknowledged to the server
            // before the listener gets the deserialized attributes.
            val campaign = it[0] as JSONObject
            sendCampaignReceiveEvent(campaign)
            listener.onReceive(deserialize(StringReader(campaign.toString())))
        }
    }

    fun sendBehavior(behaviors: JSONArray) {
        sendEmit("user_behavior", behaviors)
    }

    internal fun sendCampaignInteractionEvent(interactionEvent: CampaignInteractionEvent) {
        socket.emit(
            "campaign_event", JSONObject(serialize(interactionEvent))
        )
    }

    fun sendConversionData(data: JSONObject) {
        pendingConversion = data
        sendPendingConversionData()
    }

    fun sendEmit(event: String, data: Any?, ack: Ack? = null) {
        socket.emit(event, data, ack)
    }

    /**
     * Send "init" event with [InitData] and set up listener of
     * [SocketClient.Listener.onReply] to read data after server initial finished
     * @param initData [InitData]
     * @param listener [SocketClient.Listener.onReply]
     */
    internal fun sendInit(initData: InitData, listener: Listener) {
        // Reset so conversions sent between a new init and its ack wait for that ack.
        receivedInitAck = false
        sendEmit("init", JSONObject(serialize(initData))) {
            // Set before sendPendingConversionData runs, since that method returns early while the
            // flag is false.
            receivedInitAck = true
            listener.onReply(it[0] as JSONObject)
            sendPendingConversionData()
        }
    }

    fun sendSaveCampaign(attributes: CampaignAttributes) {
        sendEmit("save_campaign", JSONObject(serialize(attributes)))
    }
}
