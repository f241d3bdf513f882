/*
 * Builds a rounded device tile as a FrameLayout: a preview frame showing either a bitmap or a
 * category badge, a colored category tag at the top right, and a bottom column with a status dot,
 * title and key text. All child views are built once in init. Assigning terminal fills the texts
 * and the tag color and resets the preview to the badge, setPreview swaps bitmap and badge, and
 * setOnline recolors the dot. Call setPreview after assigning terminal, because the setter hides
 * any earlier bitmap.
 */
package com.welvatec.lematrix

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import kotlin.math.min

/**
 * Device card: rounded rect, preview on top, category tag overlay,
 * name + dim IP, online/offline dot, ripple press.
 */
class DeviceCard(context: Context) : FrameLayout(context) {

    /**
     * The initial value goes straight into the backing field without running the setter, so the
     * views keep empty text until the first assignment.
     */
    var terminal: TerminalInfo = TerminalInfo("", "0.0.0.0", 80)
        set(t) {
            field = t
            placeholder.setCategory(t.category)
            nameText.text = t.title
            ipText.text = t.key
            // The as? cast below works only while the tag keeps the GradientDrawable set in init;
            // with any other background the color update is skipped.
            categoryTag.text = t.category.label(context)
            (categoryTag.background as? GradientDrawable)
                ?.setColor(t.category.color)
            // Each new terminal drops back to the badge, so the previous terminal's bitmap is not
            // shown for it.
            preview.visibility = GONE
            placeholder.visibility = VISIBLE
            requestLayout()
            invalidate()
        }

    private val preview: ImageView
    private val placeholder: IconBadge
    private val categoryTag: TextView
    private val dot: DotView
    private val nameText: TextView
    private val ipText: TextView
    private var onlineState: Int = 2 // 0 offline, 1 online, 2 unknown

    init {
        // Card background — rounded
        background = GradientDrawable().apply {
            setColor(DarkPalette.CARD)
            cornerRadius = dp(10).toFloat()
            setStroke(dp(1), DarkPalette.STROKE)
        }
        isClickable = true
        foreground = ripple()

        // Preview area, framed inside a 10dp inset
        val previewFrame = FrameLayout(context).also {
            // The frame wraps its content, so it is 160dp tall while the bitmap shows and 44dp
            // while only the badge shows.
            it.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                val inset = dp(10)
                setMargins(inset, inset, inset, inset)
            }
        }

        preview = ImageView(context).apply {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, dp(160))
            scaleType = ImageView.ScaleType.CENTER_CROP
            background = GradientDrawable().apply {
                setColor(DarkPalette.BG)
                cornerRadius = dp(6).toFloat()
            }
            visibility = GONE
        }

        placeholder = IconBadge(context).apply {
            setKind(BadgeKind.CATEGORY)
            layoutParams = LayoutParams(dp(44), dp(44), Gravity.CENTER)
        }

        previewFrame.addView(preview)
        previewFrame.addView(placeholder)
        addView(previewFrame)

        // Category tag — top right overlay
        categoryTag = TextView(context).apply {
            textSizeSp(this, 10f)
            setTextColor(DarkPalette.BG)
            background = GradientDrawable().apply { cornerRadius = dp(4).toFloat() }
            val pad = dp(5)
            setPadding(pad * 2, pad, pad * 2, pad)
            // Margins of 18dp put the tag 8dp inside the preview frame's 10dp inset.
            layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.END or Gravity.TOP
            ).apply { setMargins(0, dp(18), dp(18), 0) }
        }
        addView(categoryTag)

        // Info column at bottom — name + IP, online dot
        val info = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // With bottom gravity in a FrameLayout, this column is laid over the card's bottom
            // edge rather than stacked below the preview frame.
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM).apply {
                setMargins(dp(16), 0, dp(16), dp(10))
            }
        }

        val nameRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }

        dot = DotView(context).apply {
            layoutParams = LinearLayout.LayoutParams(dp(9), dp(9)).apply {
                marginEnd = dp(8)
            }
        }

        nameText = TextView(context).apply {
            textSizeSp(this, 14f)
            setTextColor(DarkPalette.TEXT)
            paint.isFakeBoldText = true
            maxLines = 1
        }

        nameRow.addView(dot)
        nameRow.addView(nameText)

        ipText = TextView(context).apply {
            textSizeSp(this, 11f)
            setTextColor(DarkPalette.TEXT_DIM)
            maxLines = 1
        }

        info.addView(nameRow)
        info.addView(ipText)
        addView(info)
    }

    fun setOnline(state: Int) {
        onlineState = state
        // Values other than 0 and 1, such as 2 or -1, fall to the dim color.
        dot.color = when (state) {
            1 -> DarkPalette.ONLINE
            0 -> DarkPalette.OFFLINE
            else -> DarkPalette.TEXT_DIM
        }
        // DotView's color is a plain field that does not trigger a redraw, so the dot must be
        // invalidated to show the new color.
        dot.invalidate()
    }

    fun setPreview(bmp: Bitmap?) {
        // A null bitmap brings back the badge but leaves the last bitmap on the ImageView, only
        // hidden.
        if (bmp != null) {
            preview.setImageBitmap(bmp)
            preview.visibility = VISIBLE
            placeholder.visibility = GONE
        } else {
            preview.visibility = GONE
            placeholder.visibility = VISIBLE
        }
    }

    private fun ripple(): Drawable? {
        val tv = TypedValue()
        // A resourceId of 0 means the attribute resolved to a direct value rather than a drawable,
        // and the card then gets no ripple.
        if (context.theme.resolveAttribute(android.R.attr.selectableItemBackground, tv, true)
            && tv.resourceId != 0
        ) {
            return ContextCompat.getDrawable(context, tv.resourceId)
        }
        return null
    }

    /**
     * toInt truncates the float, so 9dp at density 2.625 gives 23.625 and then 23px.
     */
    private fun dp(v: Int): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics
    ).toInt()

    private fun textSizeSp(tv: TextView, sp: Float) = tv.setTextSize(
        TypedValue.COMPLEX_UNIT_SP, sp
    )

    private class DotView(context: Context) : View(context) {
        var color: Int = DarkPalette.TEXT_DIM
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
        }
        override fun onDraw(canvas: Canvas) {
            paint.color = color
            // The radius is half the shorter side, so the circle fits a non-square view; at
            // 23×23px it is 11.5 around (11.5, 11.5).
            val r = min(width, height) / 2f
            canvas.drawCircle(width / 2f, height / 2f, r, paint)
        }
    }
}
