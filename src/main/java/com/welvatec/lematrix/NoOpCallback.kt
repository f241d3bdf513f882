/*
 * A shared function object whose invoke does nothing.
 */
package com.welvatec.lematrix

internal object NoOpCallback : () -> Unit {
        override fun invoke() {}
    }
