/*
 * Robolectric tests of the home screen and the terminal model under it: card layout and online
 * state, the background pinger and preview fetcher, the empty state, reopening the last console,
 * and TerminalStore and TerminalInfo rules. Tests that need a live device start a StubDevice on a
 * loopback address and poll with waitFor. tearDown closes the device.
 */
package com.welvatec.lematrix

import android.graphics.Rect
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.junit.After
import java.net.InetAddress
import java.net.ServerSocket
import stubs.StubDevice
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private var dev: StubDevice? = null
    @After fun tearDown() { dev?.close() }

    @Test fun homeShowsStoredTerminalOnlineWithPreview() {
        dev = StubDevice.start("127.0.0.2")
        store().add(TerminalInfo("", "127.0.0.2", 80))
        val a = launch()
        assertEquals(View.GONE, a.pages.emptyPanel.visibility)
        val card = views(a.pages.homeContent).filterIsInstance<DeviceCard>().single()
        assertEquals("127.0.0.2:80", card.terminal.key)
        // Each rect is mapped into the card's coordinates so that overlap between different
        // children can be compared.
        val box = views(card).filter { it is IconBadge || it is TextView }.map { v -> Rect().also { v.getDrawingRect(it); card.offsetDescendantRectToMyCoords(v, it) } }
        assertTrue(box[3].height() > 0 && listOf(0, 1).none { Rect.intersects(box[it], box[3]) }) // no preview yet: the IP clears badge and tag
        // Up to 10 seconds of real time are allowed for the first preview. The online assertion
        // that follows expects the pinger to have reported by then.
        waitFor(10000) { a.previewCache.containsKey("127.0.0.2:80") }
        assertEquals(true, a.onlineMap["127.0.0.2:80"])
        assertEquals(a.getString(R.string.home_summary, 1, 1), a.pages.tvSummary.text.toString())
        val shown = views(a.pages.homeContent).filterIsInstance<DeviceCard>().single()
        assertTrue(views(shown).any { it is ImageView && it.visibility == View.VISIBLE })
        a.pages.btnModeList.performClick()
        assertEquals(1, a.pages.homeContent.childCount)
        // The card captured before the switch to list mode still opens the console and records
        // lastKey.
        shown.performClick()
        assertEquals(MainActivity.Screen.CONSOLE, a.screen)
        assertEquals("127.0.0.2:80", store().lastKey)
    }

    @Test fun pingerAndPreviewFollowTargetChanges() {
        dev = StubDevice.start("127.0.0.2")
        val t = TerminalInfo("", "127.0.0.2", 80); val got = ArrayList<String>()
        // The terminal is targeted, then the target list is replaced by an empty one before start.
        // The online map that comes with the second call does not bring it back.
        val f = PreviewFetcher().apply { listener = { k, _ -> got.add(k) }; setTargets(listOf(t), emptyMap()); setTargets(emptyList(), mapOf(t.key to true)); start() }
        Thread.sleep(2500); idle(); f.stop()
        assertEquals(emptyList<String>(), got) // dropped from the targets: never fetched
        ServerSocket(0, 5, InetAddress.getByName("127.0.0.3")).use { ss ->
            val u = TerminalInfo("", "127.0.0.3", ss.localPort); val seen = ArrayList<Boolean>()
            val p = TerminalPinger(app()).apply { listener = TerminalPinger.Listener { _, o -> seen.add(o) }; setTargets(listOf(u)); start() }
            // accept blocks until the pinger's first probe connects. The request is read before
            // the status line is written, so the probe is still waiting when the targets are set
            // again.
            ss.accept().use { s -> p.setTargets(listOf(u)); s.getInputStream().read(ByteArray(4096)); s.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".toByteArray()) }
            waitFor { seen == listOf(true) } // set again while probed: the probe's result counts
            p.setActiveKey(u.key); ss.soTimeout = 3000; ss.accept().close(); p.stop() // and it is probed again
        }
    }

    @Test fun emptyHomeOffersSearchAndLastKeyReopensConsole() {
        val a = launch()
        assertEquals(View.VISIBLE, a.pages.emptyPanel.visibility)
        a.pages.btnEmptySearch.performClick()
        // The empty panel's search button starts discovery and shows the toolbar progress. The
        // test stops discovery so it does not keep running.
        assertTrue(a.discovery.isRunning)
        assertEquals(View.VISIBLE, a.b.searchProgress.visibility)
        a.discovery.stop()
        // A stored lastKey makes a fresh launch go straight to that terminal's console.
        store().apply { add(TerminalInfo("x", "127.0.0.9", 8080)); lastKey = "127.0.0.9:8080" }
        val b = launch()
        assertEquals(MainActivity.Screen.CONSOLE, b.screen)
        assertEquals("127.0.0.9:8080", b.currentKey)
    }

    @Test fun terminalStoreRules() {
        val s = store()
        assertTrue(s.add(TerminalInfo("a", "10.0.0.1", 80)))
        assertTrue(s.add(TerminalInfo("b", "10.0.0.2", 80)))
        assertTrue(s.add(TerminalInfo("c", "10.0.0.3", 80)))
        // same key merges: blank name and UNKNOWN keep the old values, others replace
        assertFalse(s.add(TerminalInfo("", "10.0.0.1", 80, DeviceCategory.PLAYER, model = "P1")))
        assertEquals(TerminalInfo("a", "10.0.0.1", 80, DeviceCategory.PLAYER, model = "P1"), s.byKey("10.0.0.1:80"))
        // a is moved to position 2. The move of c to -5 is out of range and leaves the order [b,
        // c, a] unchanged.
        s.move("10.0.0.1:80", 2); s.move("10.0.0.3:80", -5)
        assertEquals(listOf("b", "c", "a"), s.all().map { it.name })
        s.lastKey = "10.0.0.2:80"
        assertFalse(s.updateIp("10.0.0.2:80", "10.0.0.3"))
        assertTrue(s.updateIp("10.0.0.2:80", "10.0.0.7"))
        assertEquals("10.0.0.7:80", s.lastKey)
        // Removing the terminal that lastKey points to clears lastKey. Reading store() again
        // afterwards shows the same order.
        s.removeByKey("10.0.0.7:80")
        assertNull(s.lastKey)
        assertEquals(listOf("c", "a"), store().all().map { it.name })
    }

    @Test fun terminalInfoDisplayAndTitle() {
        // display drops a name that is blank or equal to the IP. title falls back to ip:port when
        // the name is blank, even a single space.
        assertEquals("1.2.3.4:80", TerminalInfo("", "1.2.3.4", 80).display)
        assertEquals("1.2.3.4:80", TerminalInfo("1.2.3.4", "1.2.3.4", 80).display)
        assertEquals("Hall (1.2.3.4)", TerminalInfo("Hall", "1.2.3.4", 80).display)
        assertEquals("1.2.3.4:80", TerminalInfo(" ", "1.2.3.4", 80).title)
        assertEquals("Hall", TerminalInfo("Hall", "1.2.3.4", 80).title)
    }
}
