/*
 * Maps category text to a label string resource and an ARGB display color, with UNKNOWN as the
 * fallback.
 */
package com.welvatec.lematrix

import android.content.Context

/**
 * Device categories with display colors and label resources.
 */
enum class DeviceCategory(val key: String, val labelRes: Int, val color: Int) {
    MATRIX ("matrix",  R.string.category_matrix,  0xFFF59E0B.toInt()), // amber
    SPLICE ("splice",  R.string.category_splice,  0xFF38BDF8.toInt()), // sky
    DECODE ("decode",  R.string.category_decode,  0xFFA78BFA.toInt()), // violet
    PLAYER ("player",  R.string.category_player,  0xFF4ADE80.toInt()), // green
    UNKNOWN("",        R.string.category_unknown, 0xFF64748B.toInt()), // gray

    ;

    companion object {
        fun from(s: String?): DeviceCategory {
            // Input is trimmed and lowercased first, so " Matrix " gives MATRIX, while null or any
            // other text gives UNKNOWN.
            return when (s?.trim()?.lowercase()) {
                "matrix" -> MATRIX
                "splice" -> SPLICE
                "decode" -> DECODE
                "player" -> PLAYER
                else     -> UNKNOWN
            }
        }
    }

    fun label(context: Context): String = context.getString(labelRes)
}
