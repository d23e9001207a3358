package com.minevel.aideal.ext

import java.util.Base64

internal fun String.encodeToBase64(): String {
    return Base64.getEncoder().encodeToString(toByteArray(Charsets.UTF_8))
}

/**
 * Decodes with the platform default charset, so it only reverses encodeToBase64 where that default
 * is UTF-8.
 */
internal fun String.decodeFromBase64(): String {
    return String(Base64.getDecoder().decode(this))
}

/**
 * String to javascript string
 * */
internal fun String.escapeForJavascript(): String {
    // Escapes quotes, backslash, newline and carriage return so the result can sit inside a
    // single- or double-quoted JavaScript literal.
    val sb = StringBuilder()
    for (c in toCharArray()) {
        when (c) {
            '\'' -> {
                sb.append("\\'")
            }
            '"' -> {
                sb.append("\\\"")
            }
            '\\' -> {
                sb.append("\\\\")
            }
            '\n' -> {
                sb.append("\\n")
            }
            '\r' -> {
                sb.append("\\r")
            }
            else -> {
                sb.append(c)
            }
        }
    }
    return sb.toString()
}
