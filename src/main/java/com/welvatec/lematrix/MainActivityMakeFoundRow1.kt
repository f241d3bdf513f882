package com.welvatec.lematrix

/**
 * Does nothing; usable wherever a () -> Unit callback is required.
 */
internal object MainActivityMakeFoundRow1 : () -> Unit {
        override fun invoke() {}
    }
