/*
 * Builds one campaign from cached JSON and works out what to show for it. load reads the current
 * attributes, then uses their elementId to fetch the matching config and creative, returning null
 * if any of them is missing or cannot be parsed. The instance reads the state, the offer end time
 * and the user's random number from the same cache storage.
 */
package com.minevel.aideal.model

import android.annotation.SuppressLint
import android.util.Log
import com.minevel.aideal.AiDealCacheStorage
import com.minevel.aideal.CampaignState
import com.minevel.aideal.PageType
import com.minevel.common.json.deserialization.deserialize
import java.io.StringReader
import java.security.SecureRandom
import java.util.LinkedList
import org.json.JSONObject

internal open class CampaignData constructor(
    val aiDealCacheStorage: AiDealCacheStorage,
    val attributes: CampaignAttributes,
    val campaignConfig: CampaignConfig,
    val campaignCreative: CampaignCreative
) {

    val isControl: Boolean by lazy { isControlGroup() }

    val silencedPageTypeSet: Set<PageType> by lazy { setupSilencedPageSet() }

    /**
     * A non-zero assigned value is returned as is; otherwise the getter derives milliseconds from
     * the config on each call and does not store them.
     */
    var offerCountDownTime: Long = 0
        get() {
            if (field != 0L) {
                return field
            }

            var offerCountDownTime: Long

            try {
                // campaignConfig.variables.limit is in minutes
                offerCountDownTime = campaignConfig.variables.limit.toLong()
                // "universal" takes off one minute, so limit 30 gives 29 * 60000 = 1740000 ms.
                if (campaignConfig.variables.countdownLang == "universal") {
                    --offerCountDownTime
                }
                offerCountDownTime *= 60 * 1000L
            } catch (e: NumberFormatException) {
                // default 2 hour = 60 * 60 * 2 * 1000 (millisecond)
                offerCountDownTime = 7200000L
            }

            return offerCountDownTime
        }

    /**
     * Reads 0 when nothing is stored under the key.
     */
    var offerEndTime: Long
        get() = aiDealCacheStorage.getLong("aiDealOfferEndTime") ?: 0L
        set(value) = aiDealCacheStorage.putLong("aiDealOfferEndTime", value)

    /**
     * You can get current campaign state to display the corresponding DOM element.
     */
    var currentState: CampaignState
        get() = aiDealCacheStorage.getState()
        set(newState) = aiDealCacheStorage.setState(newState)

    val elementId: Int
        get() = attributes.elementId

    /**
     * A new template is built on each read, and UNKNOWN gives null.
     */
    val stateTemplate: CampaignStateTemplate?
        get() = when (campaignConfig.templateType) {
            TemplateType.STANDARD -> StandardTemplate()
            TemplateType.ONE_STEP -> OneStepTemplate()
            TemplateType.UNKNOWN -> null
        }

    /**
     * A fresh value in 0..99 on each read.
     */
    private val randomNumber: Int
        @SuppressLint("TrulyRandom")
        get() = SecureRandom().nextInt(100)

    /**
     * Present states fall back to an empty body when no present view exists. Every state other
     * than the four listed also gives an empty body.
     */
    private fun getWebContentByState(state: CampaignState): String =
        when (state) {
            CampaignState.FIRST_OFFER, CampaignState.OFFER -> campaignCreative.views.offer
            CampaignState.FIRST_PRESENT, CampaignState.PRESENT ->
                campaignCreative.views.present ?: ""
            else -> ""
        }

    /**
     * Reads the stored state on each access. The custom CSS follows the creative CSS, so it wins
     * where both set the same rule.
     */
    val html: String
        get() {
            return """
                <!DOCTYPE html>
                <html>
                <head>
                <title></title>
                <style>
                ${campaignCreative.css}
                ${campaignConfig.customCss ?: ""}
                </style>
                </head>
                <body>
                <div id="zc-plugincontainer">
                ${getWebContentByState(currentState)}
                </div>
                </body>
                </html>
                """.trimIndent()
        }

    /**
     * A zero percent skips storage entirely. Otherwise the stored number is reused, or a new 0..99
     * number is drawn and stored, so a user keeps the same group.
     */
    private fun isControlGroup(): Boolean {
        if (campaignConfig.campaignControlPercent == 0) {
            return false
        }

        return (aiDealCacheStorage.getInt("aiDealAppRdNum")
            ?: randomNumber.also {
                aiDealCacheStorage.putInt("aiDealAppRdNum", it, 31536000)
            })
            .let {
                calculateIsControl(
                    campaignConfig.campaignId,
                    campaignConfig.campaignControlPercent,
                    it
                )
            }
    }

    /**
     * Entries are trimmed before mapping, and repeated entries collapse into one in the set.
     */
    private fun setupSilencedPageSet(): Set<PageType> =
        campaignConfig.variables.ignorePagetypes.split(",")
            .map {
                PageType.fromString(it.trim())
            }.toSet()

    /**
     * shr is the arithmetic shift, so the sign bit is copied in on the middle step.
     */
    private fun xorShift32(input: Int): Int {
        var n = input
        // Xorshift algorithms
        n = n xor (n shl 13)
        n = n xor (n shr 17)
        return n xor (n shl 5)
    }

    internal fun calculateIsControl(
        campaignId: Int,
        controlPercent: Int,
        randomNumber: Int
    ): Boolean {
        // Masking to the low 32 bits as a Long keeps the seed non-negative, so the modulo below
        // gives a valid index. For campaignId 1, xorShift32 gives 270369.
        var result = xorShift32(campaignId).toLong() and 0xffffffffL
        val controlNumbers = LinkedList<Int>()
        val roundSet = LinkedList<Int>()
        // push adds at the front, so index i holds 99 - i.
        for (i in 0 until 100) {
            roundSet.push(i)
        }
        // Picks controlPercent distinct numbers and removes each one once chosen, so
        // controlPercent must not exceed 100. The seed depends only on campaignId, so every user
        // of a campaign gets the same set. For campaignId 1 the first pick is index 270369 % 100 =
        // 69, which is the number 30.
        for (i in 0 until controlPercent) {
            val index: Int = (result % roundSet.size).toInt()
            controlNumbers.push(roundSet[index])
            roundSet.removeAt(index)
            result = xorShift32(result.toInt()).toLong() and 0xffffffffL
        }
        // About controlPercent percent of the 0..99 user numbers fall in the set.
        return controlNumbers.contains(randomNumber)
    }

    internal companion object {
        private fun getCampaignById(
            aiDealCacheStorage: AiDealCacheStorage,
            elementId: Int
        ): CampaignCreative? {
            val campaigns = aiDealCacheStorage.getString("aiDealCampaign").orEmpty()
            if (campaigns.isEmpty()) {
                Log.d("CampaignData", "No Campaigns Cache")
                return null
            }

            // The object under the elementId key is turned back into text and deserialized on its
            // own. A missing key throws, which ends in null.
            return try {
                JSONObject(campaigns)
                    .getJSONObject(elementId.toString())
                    .toString()
                    .let { deserialize(StringReader(it), CampaignCreative::class) as CampaignCreative }
            } catch (e: Exception) {
                // ElementId not found
                Log.d("CampaignData", "No Campaigns Cache for $elementId")
                null
            }
        }

        private fun getConfigById(
            aiDealCacheStorage: AiDealCacheStorage,
            elementId: Int
        ): CampaignConfig? {
            val configs = aiDealCacheStorage.getString("aiDealConfig").orEmpty()
            if (configs.isEmpty()) {
                Log.d("CampaignData", "No Config Cache")
                return null
            }

            // Here a missing elementId gives null from the map lookup, not an exception.
            return try {
                (deserialize(StringReader(configs), Configs::class) as Configs)
                    .campaignObjectsByElementId[elementId.toString()]
            } catch (e: Exception) {
                Log.d("CampaignData Config", e.message.toString())
                null
            }
        }

        private fun getCurrentCampaignAttribute(aiDealCacheStorage: AiDealCacheStorage): CampaignAttributes? {
            val attributes = aiDealCacheStorage.getString("aiDealCampaignAttributes").orEmpty()
            if (attributes.isEmpty()) {
                Log.d("CampaignData", "No Attributes cache")
                return null
            }

            return try {
                deserialize(StringReader(attributes), CampaignAttributes::class) as CampaignAttributes
            } catch (e: Exception) {
                Log.d("CampaignData Campaign", e.message.toString())
                null
            }
        }

        /**
         * Attributes come first because their elementId selects both the config and the creative.
         */
        fun load(aiDealCacheStorage: AiDealCacheStorage): CampaignData? {
            val attribute = getCurrentCampaignAttribute(aiDealCacheStorage) ?: return null
            val config = getConfigById(aiDealCacheStorage, attribute.elementId) ?: return null
            val campaign = getCampaignById(aiDealCacheStorage, attribute.elementId) ?: return null
            return CampaignData(aiDealCacheStorage, attribute, config, campaign)
        }
    }
}
