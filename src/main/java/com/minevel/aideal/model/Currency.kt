package com.minevel.aideal.model

import java.util.Locale

/**
 * Codes are written in upper case here, but toString gives lower case.
 */
@SuppressWarnings("EnumNaming")
internal enum class Currency {
    JPY,
    USD,
    AUD,
    CAD,
    CHF,
    CNY,
    EUR,
    GDP,
    HKD,
    IDR,
    INR,
    KRW,
    MYR,
    NZD,
    PHP,
    SEK,
    SGD,
    THB,
    TWD,
    VND,
    ZAR;

    /**
     * Locale.ROOT keeps the lowercase form the same whatever the device locale.
     */
    override fun toString(): String {
        return name.toLowerCase(Locale.ROOT)
    }
}
