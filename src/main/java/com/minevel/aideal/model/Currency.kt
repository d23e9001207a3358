/*
 * Lists the supported currency codes. toString gives the lowercase name, which is what Conversion
 * stores.
 */
package com.minevel.aideal.model

@SuppressWarnings("EnumNaming")
enum class Currency {
    JPY,
    USD,
    AUD,
    CAD,
    CHF,
    CNY,
    EUR,
    GBP,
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

    override fun toString(): String {
        return name.lowercase()
    }
}
