/*
 * Holds badge and campaign settings as strings, flags and a position, each with a default used
 * when the constructor gets no value; badgePosition is annotated to go through
 * BadgePositionOverrideSerializer.
 */
package com.minevel.aideal.model

import com.minevel.aideal.BadgePositionOverride
import com.minevel.common.json.CustomSerializer

data class Variables(
  val badgeIconUrl: String =
    "https://publish.example/assets/campaigns/coupon/icons/bell.png",
  @CustomSerializer(BadgePositionOverrideSerializer::class)
  val badgePosition: BadgePositionOverride =
    BadgePositionOverride.fromString("left_bottom"),
  val baseColor: String = "#ff4646",
  val countdownLang: String = "universal",
  val enablesTimer: Boolean = true,
  val limit: String = "120",
  val notice: String = "NOTICE",
  val presentPagetype: String = "",
  val ignorePagetypes: String =""
)
