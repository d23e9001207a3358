/*
 * Builds a floating badge from a rounded colored square, a remotely loaded icon and a countdown
 * label, all stacked at the bottom of a RelativeLayout. Its screen position lives in companion
 * fields that every instance shares, so a new badge reuses the last stored coordinates.
 * getDefaultBadgeIconPosition picks a corner from badgePositionOverride against the full display,
 * and setPosition moves the view and records where it went. updateCountdown formats a millisecond
 * count according to messageLang, and setVisibility animates real visibility changes.
 */
package com.minevel.aideal.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.minevel.aideal.BadgePositionOverride
import com.minevel.aideal.ConfigLang
import com.minevel.aideal.R
import com.minevel.aideal.ext.dpToPx
import com.minevel.aideal.ext.loadImageByUrl

@SuppressLint("ViewConstructor")
internal class BadgeIcon(
  context: Context,
  private val baseColor: String?,
  notice: String?,
  private val iconUrl: String,
  private val messageLang: ConfigLang
) : RelativeLayout(context) {

    /**
     * Sizes are dp unless noted; CORNER_RADIUS reaches GradientDrawable unconverted, so it is 20
     * raw pixels.
     */
    companion object {
        private const val BACKGROUND_COLOR = "#00000000" // Color#TRANSPARENT: 0x00000000

        private const val BOTTOM_MARGIN = 20 // dp
        private const val CORNER_RADIUS = 20
        private const val ICON_SIZE = 40 // dp
        private const val MARGIN = 10 // dp
        private const val TEXT_BOTTOM_MARGIN = 5 // dp
        private const val TEXT_COLOR = "#FFFFFFFF" // Color#WHITE: 0xFFFFFFFF
        private const val TEXT_HEIGHT = 14 // dp
        private const val TEXT_SIZE = 12f // sp
        private const val DEFAULT_TEXT = "60:00"
        private const val DEFAULT_PRESENT_TEXT = "NOTICE"

        /**
         * Shared by all instances and kept after any one badge is gone; 0f, 0f together mean no
         * position stored yet.
         */
        private var positionX: Float = 0f
        private var positionY: Float = 0f
    }

    var badgePositionOverride: BadgePositionOverride = BadgePositionOverride.DEFAULT
        set(value) {
            // Equal values are ignored; any other value recomputes the corner position and moves
            // the view there at once.
            if (value == field) return

            field = value
            setPosition(getDefaultBadgeIconPosition())
        }

    private val background = View(context)
    private val icon = ImageView(context)
    val presentText = notice ?: DEFAULT_PRESENT_TEXT
    val text = TextView(context)

    /**
     * Must stay above init, which calls getDefaultBadgeIconPosition; declared later, margin would
     * still be 0f there.
     */
    private val margin = MARGIN.dpToPx().toFloat()

    val badgeIconPosition: Pair<Float, Float>
        get() = Pair(positionX, positionY)

    init {
        // Load badge icon position
        if ((positionX == 0f) && (positionY == 0f)) {
            // Runs only when nothing is stored yet; badgePositionOverride is still DEFAULT here,
            // so this yields the bottom-left spot.
            val defaultBadgeIconPosition = getDefaultBadgeIconPosition()
            positionX = defaultBadgeIconPosition.component1()
            positionY = defaultBadgeIconPosition.component2()
        }

        // Add layout
        addBackground()
        // RelativeLayout draws children in the order added, so the background goes first and sits
        // under the icon and text.
        addIcon()
        addText()
    }

    private fun addBackground() {
        // Background
        setBackgroundColor(Color.parseColor(BACKGROUND_COLOR))

        // Rounded base shape
        val baseColor = try {
            // An unparsable color string throws; the error is logged and Color.RED is used
            // instead.
            Color.parseColor(this.baseColor)
        } catch (e: Exception) {
            Log.e("CampaignLayout", "updateBadge -> baseColor", e)
            Color.RED
        }
        val border = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadii = floatArrayOf(
                CORNER_RADIUS.toFloat(),
                CORNER_RADIUS.toFloat(),
                CORNER_RADIUS.toFloat(),
                CORNER_RADIUS.toFloat(),
                CORNER_RADIUS.toFloat(),
                CORNER_RADIUS.toFloat(),
                CORNER_RADIUS.toFloat(),
                CORNER_RADIUS.toFloat()
            )
            setColor(baseColor)
        }
        background.background = border
        // A 60dp square pinned to the bottom; the text uses the same width so both line up.
        val backgroundSize = 60.dpToPx()
        addView(
            background,
            LayoutParams(backgroundSize, backgroundSize).apply {
                addRule(ALIGN_PARENT_BOTTOM)
            }
        )
    }

    private fun addIcon() {
        // FIT_END pushes the image to the bottom of its 40dp-wide, full-height slot, which ends
        // 20dp up to leave room for the text.
        icon.scaleType = ImageView.ScaleType.FIT_END
        addView(
            icon,
            LayoutParams(ICON_SIZE.dpToPx(), LayoutParams.MATCH_PARENT).apply {
                addRule(CENTER_HORIZONTAL)
                addRule(ALIGN_PARENT_BOTTOM)
                bottomMargin = BOTTOM_MARGIN.dpToPx()
            }
        )
        icon.loadImageByUrl(iconUrl)
    }

    private fun addText() {
        text.text = DEFAULT_TEXT
        text.setTextColor(Color.parseColor(TEXT_COLOR))
        text.textSize = TEXT_SIZE
        text.typeface = Typeface.DEFAULT_BOLD
        text.gravity = Gravity.CENTER
        val textWidth = 60.dpToPx() // same as background width
        addView(
            text,
            LayoutParams(textWidth, TEXT_HEIGHT.dpToPx()).apply {
                addRule(ALIGN_PARENT_BOTTOM)
                // Keeps the 14dp text band inside the background, under the icon's 20dp bottom
                // margin.
                bottomMargin = TEXT_BOTTOM_MARGIN.dpToPx()
            }
        )
    }

    /**
     * Returns a top-left x and y against the whole display, not the parent. Example at density 3
     * on a 1080x2340 screen with a 180px badge: margin is 30px and bottomSpace 540px, so
     * BottomRight gives x = 1080 - 180 - 30 = 870 and y = 2340 - 540 = 1800.
     */
    private fun getDefaultBadgeIconPosition(): Pair<Float, Float> {
        val displayMetrics = Resources.getSystem().displayMetrics
        val badgePosX: Float
        val badgePosY: Float
        val bottomSpace = 180.dpToPx()
        // width is 0 before layout; the width the parent's layout params give is known earlier.
        val badgeWidth = layoutParams?.width ?: width

        when (badgePositionOverride) {
            is BadgePositionOverride.DEFAULT, is BadgePositionOverride.BottomLeft -> {
                badgePosX = margin
                badgePosY = (displayMetrics.heightPixels - bottomSpace).toFloat()
            }
            is BadgePositionOverride.BottomRight -> {
                badgePosX = (displayMetrics.widthPixels - badgeWidth).toFloat() - margin
                badgePosY = (displayMetrics.heightPixels - bottomSpace).toFloat()
            }
            is BadgePositionOverride.TopRight -> {
                badgePosX = (displayMetrics.widthPixels - badgeWidth).toFloat() - margin
                badgePosY = margin
            }
            is BadgePositionOverride.Custom -> {
                // A null Custom coordinate falls back to the bottom-left value; a negative one
                // keeps the view's current x or y.
                val posX = (badgePositionOverride as? BadgePositionOverride.Custom)?.x ?: margin
                val posY = (badgePositionOverride as? BadgePositionOverride.Custom)?.y
                    ?: (displayMetrics.heightPixels - bottomSpace).toFloat()
                badgePosX = if (posX < 0f) this.x else posX
                badgePosY = if (posY < 0f) this.y else posY
            }
        }
        return Pair(badgePosX, badgePosY)
    }

    /**
     * Updates only the shared stored coordinates; the view stays put until setPosition is called.
     */
    fun resetBadgeIconPosition() {
        val defaultBadgeIconPosition = getDefaultBadgeIconPosition()
        positionX = defaultBadgeIconPosition.component1()
        positionY = defaultBadgeIconPosition.component2()
    }

    /**
     * Reads x and y back after assigning them, so the shared fields match what the view holds.
     */
    fun setPosition(position: Pair<Float, Float>) {
        this.x = position.first
        this.y = position.second
        positionX = this.x
        positionY = this.y
    }

    override fun setVisibility(newVisibility: Int) {
        // Returning early keeps repeated calls with the same value from replaying an animation.
        if (newVisibility == visibility) return

        when (newVisibility) {
            VISIBLE -> {
                val inAnim = AnimationUtils.loadAnimation(context, R.anim.badge_show)
                startAnimation(inAnim)
            }

            View.INVISIBLE, GONE -> {
                val outAnim = AnimationUtils.loadAnimation(context, R.anim.badge_hide)
                startAnimation(outAnim)
            }
        }

        super.setVisibility(newVisibility)
    }

    /**
     * Example: 3,725,000 ms is 3725 s, giving seconds 5, minutes 2, hours 1 and totalMin 62;
     * universal shows 01, 02, 05, while Japanese and English show 62. Hours wrap at 60.
     */
    fun updateCountdown(elapsedMillis: Long) {
        val seconds = elapsedMillis / 1000 % 60
        val minutes = elapsedMillis / 1000 / 60 % 60
        val hours = elapsedMillis / 1000 / 60 / 60 % 60
        val sHr = hours.toString().padStart(2, '0')
        val sMin = minutes.toString().padStart(2, '0')
        val sSec = seconds.toString().padStart(2, '0')
        // The Japanese and English formats have no hour field, so hours fold into total minutes.
        val totalMin = minutes + 60 * hours
        val sTotalMin = totalMin.toString().padStart(2, '0')
        
        text.text = when (messageLang) {
            ConfigLang.UNIVERSAL -> getUniversalCountdown(hours, sHr, sMin, sSec)
            ConfigLang.JAPANESE -> getJapaneseCountdown(totalMin, sTotalMin, sSec)
            ConfigLang.ENGLISH -> getEnglishCountdown(totalMin, sTotalMin, sSec)
        }
    }
    
    private fun getUniversalCountdown(hours: Long, sHr: String, sMin: String, sSec: String): String {
        return if (hours > 0) {
            context.getString(R.string.countdown_timer_universal_over_one_hour, sHr, sMin, sSec)
        } else {
            context.getString(R.string.countdown_timer_universal_less_one_hour, sMin, sSec)
        }
    }
    
    /**
     * Below one minute this shows seconds; otherwise whole minutes only, dropping the seconds.
     */
    private fun getJapaneseCountdown(totalMin: Long, sTotalMin: String, sSec: String): String {
        return if (totalMin > 0) {
            context.getString(R.string.countdown_timer_jp_over_one_min, sTotalMin)
        } else {
            context.getString(R.string.countdown_timer_jp_less_one_min, sSec)
        }
    }
    
    private fun getEnglishCountdown(totalMin: Long, sTotalMin: String, sSec: String): String {
        return if (totalMin > 0) {
            context.getString(R.string.countdown_timer_eng_over_one_min, sTotalMin)
        } else {
            context.getString(R.string.countdown_timer_eng_less_one_min, sSec)
        }
    }
}
