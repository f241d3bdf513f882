package com.welvatec.lematrix

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.StubDevice

/**
 * The app's start (README): Robolectric plays Android and starts MainActivity with the stand-in device up and
 * stored as a terminal, runs it a few seconds, writes target/screen.png and prints the texts the screen shows.
 * Not a test (surefire skips the name); run with -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test fun start() {
        val dev = StubDevice.start(System.getProperty("lematrix.broadcast"))
        try {
            store().add(TerminalInfo("", dev.ip, 80))
            val a = launch()
            runCatching { waitFor(10000) { a.previewCache.isNotEmpty() } }
            val root = a.window.decorView
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            File("target/screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen ${a.screen}, online ${a.onlineMap}, previews ${a.previewCache.keys}")
            views(root).filter { it is TextView && it.isShown && it.text.isNotBlank() }.forEach { println("  " + (it as TextView).text) }
        } finally { dev.close() }
    }
}
