/*
 * Turns a push-card JSON payload into a tree of immutable data classes and writes that tree back
 * out as JSON. Each type's companion parse reads its own keys. When a key is missing it uses a
 * constant from the card's companion object, and it hands nested objects to the nested type's
 * parse. toJson walks the same tree downward and writes the same keys. A nested block that is
 * absent or not an object comes back as null, and toJson then leaves its key out, because org.json
 * drops a key put with null; no state is shared between calls.
 */
package com.minevel.aiqua.sdk.inapp.model

import com.minevel.common.json.optJSONObjectList
import com.minevel.common.json.optStringOr
import org.json.JSONArray
import org.json.JSONObject

/**
 * Root of the card tree; the constructor is private, so instances come only from parse, and each
 * field holds either the payload's value or its default.
 */
internal data class FbPushCard private constructor(
    val size: String,
    private val alert: Alert?,
    private val contentInset: Float,
    val hero: Hero?,
    val body: Body?,
    val actions: Actions?,
    private val version: String,
    private val backdropColor: String,
    private val cornerRadius: Float,
) {
    /**
     * Writes each field under the key parse reads it from, so the output can be fed back to parse;
     * a null alert, hero, body or actions leaves its key out rather than writing a JSON null.
     */
    internal fun toJson(): JSONObject = JSONObject().apply {
        put("size", size)
        put("alert", alert?.toJson())
        put("contentInset", contentInset)
        put("hero", hero?.toJson())
        put("body", body?.toJson())
        put("actions", actions?.toJson())
        put("version", version)
        put("backdropColor", backdropColor)
        put("cornerRadius", cornerRadius)
    }

    /**
     * Some field names repeat at different levels with different fallbacks. For example,
     * contentInset defaults to 10.0 on the card but 0.0 inside Actions, and cornerRadius defaults
     * to 16.0 versus 0.0. Keep the Actions defaults separate when changing a default.
     */
    companion object {
        /**
         * These defaults are shared across all nested types: defaultValue is reused for Alert
         * text, Content type and text, Actions style, and Action qgTag and url, and
         * defaultContentAlign is reused for both Hero.contentAlign and Content.align, so changing
         * one of these shifts every place that reads it.
         */
        const val defaultSize = "medium"
        const val defaultContentInset = 10.0
        const val defaultVersion = ""
        const val defaultBackdropColor = ""
        const val defaultCornerRadius = 16.0
        const val defaultType = "Color"
        const val defaultBGRgbaHex = "#FFFFFF"
        const val defaultValue = ""
        /**
         * Hero height falls back to this negative value when the payload has none; parse passes it
         * through unchanged and nothing in these classes checks for it.
         */
        const val defaultHeight = -1.0
        const val defaultContentAlign = "center"
        const val defaultColor = "#000000"
        const val defaultFontSize = 18
        const val defaultFont = "system-regular"
        const val defaultActionsContentInset = 0.0
        const val defaultLayoutStyle = "horizontal"
        const val defaultTopInset = 0.0
        const val defaultActionsHeight = 44.0
        const val defaultActionsCornerRadius = 0.0
        const val defaultBackgroundColor = "#000000"
        const val defaultBorderWidth = 0.0
        const val defaultBorderColor = "#EEEEEE"

        /**
         * Reads every key with an opt variant, so a missing key never throws; numbers arrive as
         * Double and are narrowed with toFloat, so a cornerRadius of 12.5 in the payload becomes
         * 12.5f.
         */
        internal fun parse(jsonObject: JSONObject): FbPushCard {
            val size = jsonObject.optString("size", defaultSize)
            // optJSONObject yields null when the key is missing or holds a non-object, so the
            // nested parse runs only on a real object and alert stays null otherwise.
            val alert = jsonObject.optJSONObject("alert")?.let { Alert.parse(it) }
            val contentInset = jsonObject.optDouble("contentInset", defaultContentInset).toFloat()
            val hero = jsonObject.optJSONObject("hero")?.let { Hero.parse(it) }
            val body = jsonObject.optJSONObject("body")?.let { Body.parse(it) }
            val actions = jsonObject.optJSONObject("actions")?.let { Actions.parse(it) }
            val version = jsonObject.optString("version", defaultVersion)
            val backdropColor = jsonObject.optString("backdropColor", defaultBackdropColor)
            val cornerRadius = jsonObject.optDouble("cornerRadius", defaultCornerRadius).toFloat()
            return FbPushCard(
                size,
                alert,
                contentInset,
                hero,
                body,
                actions,
                version,
                backdropColor,
                cornerRadius,
            )
        }
    }

    /**
     * Used by Hero, Body and Actions. type falls back to defaultType and rgbaHex to
     * defaultBGRgbaHex, while url is nullable with null as its fallback, and a null url is left
     * out of toJson's output.
     */
    internal data class Background private constructor(
        val type: String,
        private val rgbaHex: String,
        val url: String?,
    ) {
        internal fun toJson(): JSONObject = JSONObject().apply {
            put("_type", type)
            put("rgbaHex", rgbaHex)
            put("url", url)
        }

        companion object {
            internal fun parse(jsonObject: JSONObject): Background {
                val type = jsonObject.optString("_type", defaultType)
                val rgbaHex = jsonObject.optString("rgbaHex", defaultBGRgbaHex)
                val url = jsonObject.optStringOr("url", null)
                return Background(
                    type,
                    rgbaHex,
                    url,
                )
            }
        }
    }

    /**
     * Holds only the title and body text; both fall back to defaultValue, so a present alert
     * object always yields non-null strings.
     */
    internal data class Alert private constructor(
        private val body: String,
        private val title: String,
    ) {
        internal fun toJson(): JSONObject = JSONObject().apply {
            put("body", body)
            put("title", title)
        }

        companion object {
            internal fun parse(jsonObject: JSONObject): Alert {
                val body = jsonObject.optString("body", defaultValue)
                val title = jsonObject.optString("title", defaultValue)
                return Alert(
                    body,
                    title,
                )
            }
        }
    }

    /**
     * Top block of the card; background and content are null when their objects are absent, height
     * falls back to defaultHeight and contentAlign to defaultContentAlign.
     */
    internal data class Hero private constructor(
        val background: Background?,
        val content: Content?,
        private val height: Float,
        private val contentAlign: String,
    ) {
        internal fun toJson(): JSONObject = JSONObject().apply {
            put("background", background?.toJson())
            put("content", content?.toJson())
            put("height", height)
            put("contentAlign", contentAlign)
        }

        companion object {
            internal fun parse(jsonObject: JSONObject): Hero {
                val background = jsonObject.optJSONObject("background")?.let { Background.parse(it) }
                val content = jsonObject.optJSONObject("content")?.let { Content.parse(it) }
                val height = jsonObject.optDouble("height", defaultHeight).toFloat()
                val contentAlign = jsonObject.optString("contentAlign", defaultContentAlign)
                return Hero(
                    background,
                    content,
                    height,
                    contentAlign,
                )
            }
        }
    }

    /**
     * Same background and content pair as Hero, without height or alignment fields; either part
     * may be null.
     */
    internal data class Body private constructor(
        val background: Background?,
        val content: Content?,
    ) {
        internal fun toJson(): JSONObject = JSONObject().apply {
            put("background", background?.toJson())
            put("content", content?.toJson())
        }

        companion object {
            internal fun parse(jsonObject: JSONObject): Body {
                val background = jsonObject.optJSONObject("background")?.let { Background.parse(it) }
                val content = jsonObject.optJSONObject("content")?.let { Content.parse(it) }
                return Body(
                    background,
                    content,
                )
            }
        }
    }

    /**
     * Text styling used by Hero, Body and each Action. size is an Int read with optInt, so a
     * fractional value such as 20.7 is truncated to 20 and a missing one gives 18.
     */
    internal data class Content private constructor(
        private val color: String,
        private val size: Int,
        private val type: String,
        val text: String,
        private val align: String,
        private val font: String,
        private val textV2: String?,
    ) {
        internal fun toJson(): JSONObject = JSONObject().apply {
            put("color", color)
            put("size", size)
            put("_type", type)
            put("text", text)
            put("align", align)
            put("font", font)
            put("textV2", textV2)
        }

        companion object {
            internal fun parse(jsonObject: JSONObject): Content {
                val color = jsonObject.optString("color", defaultColor)
                val size = jsonObject.optInt("size", defaultFontSize)
                val type = jsonObject.optString("_type", defaultValue)
                val text = jsonObject.optString("text", defaultValue)
                val align = jsonObject.optString("align", defaultContentAlign)
                val font = jsonObject.optString("font", defaultFont)
                // textV2 stays nullable beside text, which always has a string; toJson drops the
                // textV2 key when it is null.
                val textV2 = jsonObject.optStringOr("textV2", null)
                return Content(
                    color,
                    size,
                    type,
                    text,
                    align,
                    font,
                    textV2,
                )
            }
        }
    }

    /**
     * Button area of the card. Its contentInset and cornerRadius use the Actions-specific
     * defaults, and height falls back to defaultActionsHeight. The actions list keeps the
     * payload's order, because map preserves it.
     */
    internal data class Actions private constructor(
        val background: Background?,
        private val contentInset: Float,
        private val style: String,
        private val layoutStyle: String,
        private val topInset: Float,
        private val height: Float,
        private val cornerRadius: Float,
        val actions: List<Action>,
    ) {
        internal fun toJson(): JSONObject = JSONObject().apply {
            put("background", background?.toJson())
            put("contentInset", contentInset)
            put("style", style)
            put("layoutStyle", layoutStyle)
            put("topInset", topInset)
            put("height", height)
            put("cornerRadius", cornerRadius)
            // Wraps the mapped list in a JSONArray, so this key is always written, as an empty
            // array when there are no actions, unlike the nullable nested objects.
            put("actions", JSONArray(actions.map { it.toJson() }))
        }

        companion object {
            internal fun parse(jsonObject: JSONObject): Actions {
                val background = jsonObject.optJSONObject("background")?.let { Background.parse(it) }
                val contentInset = jsonObject.optDouble("contentInset", defaultActionsContentInset).toFloat()
                val style = jsonObject.optString("style", defaultValue)
                val layoutStyle = jsonObject.optString("layoutStyle", defaultLayoutStyle)
                val topInset = jsonObject.optDouble("topInset", defaultTopInset).toFloat()
                val height = jsonObject.optDouble("height", defaultActionsHeight).toFloat()
                val cornerRadius = jsonObject.optDouble("cornerRadius", defaultActionsCornerRadius).toFloat()
                // optJSONObjectList comes from the shared json helpers; each element it returns is
                // parsed on its own with Action.parse.
                val actions = jsonObject.optJSONObjectList("actions").map { Action.parse(it) }
                return Actions(
                    background,
                    contentInset,
                    style,
                    layoutStyle,
                    topInset,
                    height,
                    cornerRadius,
                    actions,
                )
            }
        }
    }

    /**
     * Unlike the other types, this constructor is not private, so an Action can be built directly,
     * bypassing parse and its defaults.
     */
    internal data class Action(
        private val backgroundColor: String,
        private val borderWidth: Float,
        private val borderColor: String,
        val qgTag: String,
        val content: Content?,
        val url: String,
    ) {
        internal fun toJson(): JSONObject = JSONObject().apply {
            put("backgroundColor", backgroundColor)
            put("borderWidth", borderWidth)
            put("borderColor", borderColor)
            put("qgTag", qgTag)
            put("content", content?.toJson())
            put("url", url)
        }

        companion object {
            internal fun parse(jsonObject: JSONObject): Action {
                val backgroundColor = jsonObject.optString("backgroundColor", defaultBackgroundColor)
                val borderWidth = jsonObject.optDouble("borderWidth", defaultBorderWidth).toFloat()
                val borderColor = jsonObject.optString("borderColor", defaultBorderColor)
                val qgTag = jsonObject.optString("qgTag", defaultValue)
                // content is null when the action has no content object, and toJson then leaves
                // the content key out.
                val content = jsonObject.optJSONObject("content")?.let { Content.parse(it) }
                val url = jsonObject.optString("url", defaultValue)
                return Action(
                    backgroundColor,
                    borderWidth,
                    borderColor,
                    qgTag,
                    content,
                    url,
                )
            }
        }
    }
}
