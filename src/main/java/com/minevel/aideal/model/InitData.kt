/*
 * Holds the page-level values sent at start-up and rebuilds them from a JSON string.
 * parseInitDataFromString reads only the input fields, so sdkVersion, userAgent, supportStatus and
 * device keep their defaults. The annotations set the JSON key names and the page-type serializer.
 */
package com.minevel.aideal.model

import androidx.annotation.Keep
import com.minevel.aideal.PageType
import com.minevel.common.json.CustomSerializer
import com.minevel.common.json.JsonName
import org.json.JSONException
import org.json.JSONObject

@Keep
internal data class InitData(
  var uuid: String?,
  var usid: String?,
  var sid: String? = null,
  @JsonName("page_types")
  @CustomSerializer(PageTypesSerializer::class)
  val pageTypes: ArrayList<PageType>,
  @JsonName("is_login")
  val loggedIn: Boolean?,
  @JsonName("item_price")
  val itemPrice: Float?,
  @JsonName("cart_price")
  val cartPrice: Float?,
  val url: String? = null,
  @JsonName("sdk_version")
  val sdkVersion: String = "7.24.3",
  @JsonName("user_agent")
  val userAgent: UserAgent = UserAgent(),
  @JsonName("supported_status")
  val supportStatus: String = "full",
  val device: String = "app"
) {
  companion object {
    @Throws(JSONException::class)
    fun parseInitDataFromString(initDataString: String): InitData {
      val initDataJSON = JSONObject(initDataString)
      // A missing page_types key leaves the list empty; each entry is turned to text and mapped by
      // PageType.fromString.
      val pageTypesJson = initDataJSON.optJSONArray("page_types")
      val pageTypes = ArrayList<PageType>()
      if (pageTypesJson != null) {
        for (i in 0 until pageTypesJson.length())
          pageTypes.add(PageType.fromString(pageTypesJson.get(i).toString()))
      }
      return InitData(
        initDataJSON.optString("uuid"),
        initDataJSON.optString("usid"),
        initDataJSON.optString("sid"),
        pageTypes,
        initDataJSON.optBoolean("is_login"),
        initDataJSON.optDouble("item_price").toFloat(),
        initDataJSON.optDouble("cart_price").toFloat(),
        initDataJSON.optString("url")
      )
    }
  }
}
