/*
 * Describes the device and OS for InitData's user_agent field; the defaults are read from
 * android.os.Build each time an object is created.
 */
package com.minevel.aideal.model

import android.os.Build
import androidx.annotation.Keep

@Keep
internal data class UserAgent(
  val device: Device = Device(),
  val os: Environment = Environment()
) {
  @Keep
  data class Device(
    val type: String = "mobile",
    val model: String = Build.MODEL,
    val vendor: String = Build.BRAND
  )

  @Keep
  data class Environment(
    val version: String = Build.VERSION.SDK_INT.toString(),
    val name: String = "Android"
  )
}
