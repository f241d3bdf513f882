/*
 * Holds the dark theme colors as ARGB Int constants; each literal is too large for Int as written,
 * so toInt() keeps its 32 bits as the signed Int that Android color APIs take.
 */
package com.welvatec.lematrix

/**
 * Dark gray theme palette
 */
object DarkPalette {
    const val BG        = 0xFF0F172A.toInt()
    const val BG_DEEP   = 0xFF0B1222.toInt()
    const val CARD      = 0xFF1E293B.toInt()
    const val CARD_HOVER = 0xFF233048.toInt()
    const val STROKE    = 0xFF334155.toInt()
    const val TEXT      = 0xFFF8FAFC.toInt()
    const val TEXT_2    = 0xFFCBD5E1.toInt()
    const val TEXT_DIM  = 0xFF64748B.toInt()
    const val TEXT_MUTED = 0xFF94A3B8.toInt()
    const val ACCENT    = 0xFF3B82F6.toInt()
    const val ONLINE    = 0xFF22C55E.toInt()
    const val OFFLINE   = 0xFFEF4444.toInt()
}
