/*
 * Maps a language code to a config language, ignoring case; anything other than en or jp, empty
 * included, gives UNIVERSAL.
 */
package com.minevel.aideal

internal enum class ConfigLang {
    ENGLISH,
    JAPANESE,
    UNIVERSAL;

    companion object {
        fun fromString(lang: String): ConfigLang
                = when (lang.lowercase()) {
                    "en" -> ENGLISH
                    "jp" -> JAPANESE
                    else -> UNIVERSAL
                }
    }
}
