package com.welvatec.lematrix

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import kotlin.math.min

/**
 * Plain filled badge: a rounded square in the category colour (accent for the fixed kinds) with
 * the kind's glyph, or the first letter of [text] / the category label.
 */
class IconBadge(context: Context) : View(context) {
    private var kind = BadgeKind.CATEGORY
    private var category = DeviceCategory.UNKNOWN
    var text: String = ""
        set(v) { field = v; invalidate() }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val glyph = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = DarkPalette.BG; textAlign = Paint.Align.CENTER; isFakeBoldText = true }

    fun setKind(k: BadgeKind) { kind = k; invalidate() }
    fun setCategory(c: DeviceCategory) { category = c; invalidate() }

    override fun onDraw(canvas: Canvas) {
        val s = min(width, height).toFloat(); val cx = width / 2f; val cy = height / 2f
        fill.color = if (kind == BadgeKind.CATEGORY || kind == BadgeKind.TEXT_FIRST) category.color else DarkPalette.ACCENT
        canvas.drawRoundRect(cx - s / 2, cy - s / 2, cx + s / 2, cy + s / 2, s / 4, s / 4, fill)
        val g = when (kind) {
            BadgeKind.CATEGORY -> category.label(context).take(1)
            BadgeKind.HOME -> "⌂"
            BadgeKind.MANAGE -> "≡"
            BadgeKind.CHEVRON_LEFT -> "‹"
            BadgeKind.CHEVRON_RIGHT -> "›"
            BadgeKind.TEXT_FIRST -> text.trim().take(1).uppercase()
        }
        glyph.textSize = s * 0.55f
        canvas.drawText(g, cx, cy - (glyph.descent() + glyph.ascent()) / 2, glyph)
    }
}
