package com.example.aideal

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import com.minevel.AiDeal
import com.minevel.aideal.Action
import com.minevel.aideal.Attributes
import com.minevel.aideal.PageType
import com.minevel.aideal.model.Conversion
import com.minevel.aideal.model.ConversionItem
import com.minevel.aideal.model.Currency

/**
 * A host app's item page using AiDeal: the app calls AiDeal.getInstance().configure(application,
 * apikey) once (in Application.onCreate), then each screen starts logging in onResume and stops in
 * onPause; the campaign AiDeal receives is shown over the screen's content.
 */
class ItemActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The content starts with one child, this empty FrameLayout; RunAiDealExample treats a
        // second child of android.R.id.content as the shown campaign.
        setContentView(FrameLayout(this))
    }

    override fun onResume() {
        super.onResume()
        val attributes = Attributes.Builder()
            .pageType(PageType.ITEM)
            .loggedIn(true)
            .itemPrice(1200f)
            .build()
        // Paired with stopLogging in onPause, so logging runs only while this screen is resumed.
        AiDeal.getInstance().startLogging(this, attributes)
    }

    override fun onPause() {
        AiDeal.getInstance().stopLogging(this)
        super.onPause()
    }

    fun addToCart() {
        AiDeal.getInstance().log(Action.DidAddToCart)
    }

    fun purchase() {
        val item = ConversionItem.Builder("sku-42").name("Canvas bag").price(1200.0).quantity(1).build()
        // totalPrice is 90% of the 1200 item price: 1200 × 0.9 = 1080.
        val conversion = Conversion.Builder("order-1001")
            .name("Canvas bag")
            .couponCodes(arrayListOf("AIDEAL10"))
            .totalQuantity(1)
            .totalPrice(1080.0)
            .currency(Currency.JPY)
            .items(arrayListOf(item))
            .build()
        AiDeal.getInstance().log(conversion)
    }
}
