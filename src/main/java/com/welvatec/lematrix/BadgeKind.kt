package com.welvatec.lematrix

/**
 * Icon kinds drawn by [IconBadge].
 */
enum class BadgeKind {
    CATEGORY,   // depends on parent card's category
    HOME,
    MANAGE,
    CHEVRON_LEFT,
    CHEVRON_RIGHT,
    TEXT_FIRST,
}
