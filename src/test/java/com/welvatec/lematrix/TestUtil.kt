package com.welvatec.lematrix

import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import androidx.appcompat.app.AlertDialog

/** Runs the main looper until cond holds; fails after ms of real time. */
fun waitFor(ms: Long = 8000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (true) {
        idle()
        if (cond()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out")
        Thread.sleep(50)
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()
fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
fun AlertDialog.ok() { getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle() }
fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
fun app() = RuntimeEnvironment.getApplication()
fun store() = TerminalStore(app())

/** The view and all views below it. */
fun views(v: android.view.View): List<android.view.View> =
    listOf(v) + ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

/** Clicks the first view under root whose text is t. */
fun click(root: android.view.View, t: String) =
    views(root).first { (it as? android.widget.TextView)?.text?.toString() == t }.performClick()
