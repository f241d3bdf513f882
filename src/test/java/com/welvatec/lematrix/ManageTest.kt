package com.welvatec.lematrix

import android.graphics.Bitmap
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.StubDevice
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class ManageTest {
    /**
     * Every StubDevice and peer socket from a test is added here; the peer threads stop once
     * tearDown closes their sockets.
     */
    private val open = ArrayList<AutoCloseable>()
    @After fun tearDown() { open.forEach { it.close() } }
    private fun dev() = StubDevice.start("127.0.0.2").also { d -> open += AutoCloseable { d.close() } }
    /**
     * Only direct children of manageList count as rows, so a row's nested views are searched by
     * titles() and act().
     */
    private fun MainActivity.rows() = (0 until pages.manageList.childCount).map { pages.manageList.getChildAt(it) }
    /**
     * views() lists a view before its descendants, so a row's title is its first TextView
     * depth-first; the single placeholder row shown when nothing matches has a title too.
     */
    private fun MainActivity.titles() = rows().map { (views(it).first { v -> v is TextView } as TextView).text.toString() }
    /**
     * An unknown title gives index -1 and rows()[-1] throws, so a misspelt name fails loudly; the
     * action is the view under the row whose text equals the string resource.
     */
    private fun MainActivity.act(title: String, res: Int) { click(rows()[titles().indexOf(title)], getString(res)); idle() }
    /**
     * Null when the dialog has no appcompat title view.
     */
    private fun AlertDialog.title() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString()
    /**
     * EditTexts in depth-first order, so index 0 is the first field laid out.
     */
    private fun AlertDialog.edits() = views(window!!.decorView).filterIsInstance<EditText>()
    /**
     * A 1×1 bitmap is enough to occupy a preview cache slot whose removal is then checked.
     */
    private fun bmp() = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    private fun hall() = store().add(TerminalInfo("Hall", "127.0.0.2", 80, DeviceCategory.MATRIX, StubDevice.MAC))

    @Test fun manageFiltersMovesAndRemoves() {
        // Gamma uses port 8080, so its key differs from the others in the port as well as the
        // address.
        store().run { add(TerminalInfo("Alpha", "127.0.0.5", 80)); add(TerminalInfo("Beta", "127.0.0.6", 80)); add(TerminalInfo("Gamma", "127.0.0.7", 8080)) }
        val a = launch()
        a.b.menuManage.performClick()
        assertEquals(MainActivity.Screen.MANAGE, a.screen)
        assertEquals(listOf("Alpha", "Beta", "Gamma"), a.titles())
        // The filter ignores case: "bET" keeps only Beta.
        a.pages.etFilter.setText("bET"); assertEquals(listOf("Beta"), a.titles())
        a.pages.etFilter.setText("0.7"); assertEquals(listOf("Gamma"), a.titles())
        // With no match the list shows one row holding the manage_empty text, not an empty list.
        a.pages.etFilter.setText("zz"); assertEquals(listOf(a.getString(R.string.manage_empty)), a.titles())
        // Clearing the filter brings back all rows, so the moves below act on the full list.
        a.pages.etFilter.setText("")
        // Gamma moves from index 2 to 1 (Alpha, Gamma, Beta), then Alpha moves from 0 to 1, giving
        // Gamma, Alpha, Beta.
        a.act("Gamma", R.string.move_up); a.act("Alpha", R.string.move_down)
        assertEquals(listOf("Gamma", "Alpha", "Beta"), store().all().map { it.name })
        assertEquals(listOf("Gamma", "Alpha", "Beta"), a.titles())
        // A terminal's key is "ip:port".
        val k = "127.0.0.6:80"
        // Opening control switches to the console and creates a session under the key.
        a.act("Beta", R.string.open_control)
        assertEquals(MainActivity.Screen.CONSOLE, a.screen); assertTrue(k in a.sessions)
        // A preview is cached by hand so the removal must be shown to evict it too.
        a.previewCache[k] = bmp()
        a.b.menuManage.performClick()
        // Remove first shows a confirmation, and nothing is deleted before ok().
        a.act("Beta", R.string.remove)
        val d = dialog()
        assertTrue(views(d.window!!.decorView).any { (it as? TextView)?.text == a.getString(R.string.confirm_remove, "Beta") })
        d.ok()
        // Removing the terminal that is open also clears currentKey.
        assertNull(store().byKey(k)); assertNull(a.currentKey)
        // The key must leave sessions, the preview cache and lruOrder alike.
        assertFalse(k in a.sessions || k in a.previewCache || k in a.lruOrder)
        assertEquals(listOf("Gamma", "Alpha"), a.titles())
        a.showScreen(MainActivity.Screen.HOME)
        // Home cards follow the store order after the moves and the removal.
        assertEquals(listOf("127.0.0.7:8080", "127.0.0.5:80"), views(a.pages.homeContent).filterIsInstance<DeviceCard>().map { it.terminal.key })
    }

    @Test fun renameReachesDeviceUnlessRefused() {
        // dev() must run before hall() so the device listens when the rename is sent.
        val dev = dev(); hall(); val k = "127.0.0.2:80"
        val a = launch(); a.b.menuManage.performClick()
        // Each rename opens the dialog from the only row, checks that it is prefilled with the
        // stored name, and confirms; the rename_pushing toast appears at once, before any device
        // answer.
        fun rename(n: String) {
            a.act(a.titles().single(), R.string.rename)
            dialog().run {
                assertEquals(a.getString(R.string.rename_title), title())
                edits().single().run { assertEquals(a.terminalStore.byKey(k)!!.name, text.toString()); setText(n) }
                ok()
            }
            assertTrue(ShadowToast.showedToast(a.getString(R.string.rename_pushing)))
        }
        rename("Lobby")
        // The device answers on another thread, so the success toast is polled for in real time.
        waitFor { ShadowToast.getTextOfLatestToast() == a.getString(R.string.rename_ok_fmt, "Lobby") }
        // The device took the name (it answers code 0), and the store and row follow only after
        // that.
        assertEquals("Lobby", dev.name); assertEquals("Lobby", store().byKey(k)!!.name); assertEquals(listOf("Lobby"), a.titles())
        // With refuseRename the StubDevice answers code 2 and keeps its name.
        dev.refuseRename = true
        rename("Foyer")
        // A refused rename ends in a failure dialog, not a toast.
        waitFor { dialog().title() == a.getString(R.string.rename_fail_title) }
        // Neither the device nor the store takes "Foyer".
        assertEquals("Lobby", dev.name); assertEquals("Lobby", store().byKey(k)!!.name)
    }

    @Test fun modifyIpMovesTerminalToNewKey() {
        val dev = dev(); hall(); val k = "127.0.0.2:80"; val nk = "127.0.0.3:80"
        val a = launch()
        // Clicking the only home card makes its key current, so the IP change must also move
        // currentKey.
        views(a.pages.homeContent).filterIsInstance<DeviceCard>().single().performClick()
        assertEquals(k, a.currentKey)
        // The cached preview under the old key should follow to the new key.
        a.previewCache[k] = bmp()
        a.b.menuManage.performClick()
        a.act("Hall", R.string.modify_ip)
        // Only the first field (the new IP) is changed; the other fields keep their prefilled
        // values.
        dialog().run { edits()[0].setText("127.0.0.3"); ok() }
        // Polls up to 12 s of real time until the store holds the new key.
        waitFor(12000) { a.terminalStore.byKey(nk) != null }
        // The StubDevice itself now answers on the new address.
        assertEquals("127.0.0.3", dev.ip)
        assertNull(store().byKey(k)); assertEquals(nk, store().lastKey); assertEquals(nk, a.currentKey)
        // The preview moves to the new key, and the old key is left in neither sessions nor
        // lruOrder.
        assertTrue(nk in a.previewCache && k !in a.previewCache && k !in a.sessions && k !in a.lruOrder)
        assertEquals(a.getString(R.string.ip_change_ok, "127.0.0.2", "127.0.0.3"), ShadowToast.getTextOfLatestToast())
        // The row keeps its name under the new key.
        assertEquals(listOf("Hall"), a.titles())
    }

    /** UDP peer on ip:port that answers each request with reply(request); keeps the requests. */
    private fun peer(ip: String, port: Int, reply: (JSONObject) -> List<JSONObject> = { emptyList() }): MutableList<JSONObject> {
        // Bound to one exact address and port; closing it in tearDown makes receive throw and ends
        // the loop.
        val s = DatagramSocket(InetSocketAddress(ip, port)).also { open += it }
        val got = CopyOnWriteArrayList<JSONObject>()
        // A daemon thread, so a peer left blocked in receive cannot keep the JVM alive.
        Thread {
            while (!s.isClosed) try {
                // A datagram longer than 2048 bytes is cut off; the broken JSON throws and the
                // exception is swallowed, so that packet is neither recorded nor answered.
                val p = DatagramPacket(ByteArray(2048), 2048); s.receive(p)
                // Each request is recorded before it is answered, so the test can read it as soon
                // as the call under test returns.
                val j = JSONObject(String(p.data, 0, p.length)); got += j
                // Replies go back to the sender's address and port in list order, one datagram
                // each.
                reply(j).forEach { r -> val b = r.toString().toByteArray(); s.send(DatagramPacket(b, b.size, p.socketAddress)) }
            } catch (_: Exception) {}
        }.apply { isDaemon = true }.start()
        // CopyOnWriteArrayList, because the receive thread writes while the test thread reads.
        return got
    }
    /**
     * A null code leaves out the "code" field entirely, which is the "missing code" case below.
     */
    private fun ack(k: String, v: String, mac: String, code: Int?) = JSONObject().put(k, v).put("mac", mac).apply { code?.let { put("code", it) } }

    @Test fun deviceRenamerBranches() {
        val mac = StubDevice.MAC; val ip = "127.0.0.4"
        // Answers every request on 8627 with UC_RENAME_ACK for the right MAC: code 3 when the name
        // is "R", otherwise no code field.
        val other = peer(ip, 8627) { j -> listOf(ack("type", "UC_RENAME_ACK", mac, if (j.getString("name") == "R") 3 else null)) }
        // A blank MAC fails at once; the isEmpty check on other below shows that nothing reached
        // port 8627.
        assertFalse(DeviceRenamer.rename(DeviceCategory.PLAYER, ip, 80, " ", "X").ok)
        // matrix → 8600: an ack for another MAC is skipped; the MAC is compared ignoring case
        val mx = peer(ip, 8600) { listOf(ack("cmd", "rename_ack", "11:22:33:44:55:66", 7), ack("cmd", "rename_ack", mac.lowercase(), 0)) }
        // On success the Result carries the new name.
        assertEquals(DeviceRenamer.Result(true, "Hall"), DeviceRenamer.rename(DeviceCategory.MATRIX, ip, 80, mac, "Hall"))
        // The request holds cmd "rename", the MAC in its given case and the new name.
        assertEquals(listOf("rename", mac, "Hall"), mx[0].run { listOf(getString("cmd"), getString("mac"), getString("name")) })
        // Matrix renames use port 8600 only.
        assertTrue(other.isEmpty())
        // others → 8627: a refusing code, and a missing code, fail
        DeviceRenamer.rename(DeviceCategory.DECODE, ip, 80, mac, "R").run { assertFalse(ok); assertTrue(message, message.contains("code=3")) }
        // UNKNOWN also goes to 8627, and an ack with no code counts as a failure.
        assertFalse(DeviceRenamer.rename(DeviceCategory.UNKNOWN, ip, 80, mac, "N").ok)
        assertEquals(listOf("UC_RENAME", "UC_RENAME"), other.map { it.getString("type") })
        // no answer: resent within the deadline, then fails
        val mute = peer("127.0.0.5", 8600)
        val t0 = System.currentTimeMillis()
        assertFalse(DeviceRenamer.rename(DeviceCategory.MATRIX, "127.0.0.5", 80, mac, "Q").ok)
        // At least three requests over at least 2400 ms before giving up.
        assertTrue(System.currentTimeMillis() - t0 >= 2400); assertTrue(mute.size >= 3)
    }
}
