/*
 * Robolectric tests of finding and adding devices: the search button with its cancel and empty
 * cases, the result dialog, manual add with type probing, and an IP change from a search row.
 * Further tests call ServerDiscovery, NetSetter and MainActivity.onInputDialogConfirm directly. A
 * device is either a StubDevice in dev or raw UDP responders made by peer(), and tearDown closes
 * both, so later tests can rebind the same loopback ports. search() starts a search and returns
 * only after the progress bar hides, since the search runs off the main thread. Toasts read with
 * toast() are the newest one, so each assertion follows the action that shows it.
 */
package com.welvatec.lematrix

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.welvatec.lematrix.ServerDiscovery.Server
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
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    /**
     * At most one StubDevice per test; tearDown closes it.
     */
    private var dev: StubDevice? = null
    /**
     * Sockets bound by peer(), closed in tearDown to end their threads.
     */
    private val socks = ArrayList<DatagramSocket>()
    @After fun tearDown() { dev?.close(); socks.forEach { it.close() } }

    private val MAC = StubDevice.MAC
    private fun s(id: Int, vararg a: Any) = app().getString(id, *a)
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun AlertDialog.all() = views(window!!.decorView)
    /**
     * A hidden progress bar means the search finished, whether it found something or not.
     */
    private fun search(a: MainActivity) { a.b.menuSearch.performClick(); waitFor { a.b.searchProgress.visibility == View.GONE } }
    /** UDP peer on addr: every packet to one of ports gets the replies of answer(port, text). */
    private fun peer(addr: String, vararg ports: Int, answer: (Int, String) -> List<String>) = ports.forEach { p ->
        val k = DatagramSocket(InetSocketAddress(addr, p)).also { socks.add(it) }
        // One daemon receiver per port; it ends when tearDown closes its socket.
        thread(isDaemon = true) {
            // The buffer is reused, so each request is turned into text before the next receive.
            val buf = ByteArray(4096)
            while (!k.isClosed) try {
                val pk = DatagramPacket(buf, buf.size); k.receive(pk)
                // Each reply string is sent as its own datagram back to the sender.
                answer(p, String(buf, 0, pk.length)).forEach { r -> r.toByteArray().let { k.send(DatagramPacket(it, it.size, pk.socketAddress)) } }
            } catch (_: Exception) {}
        }
    }

    @Test fun searchCancelsFindsNothingThenAddsStandIn() {
        val a = launch()
        a.b.menuSearch.performClick()
        // The first click starts a search and shows the progress bar.
        assertEquals(View.VISIBLE, a.b.searchProgress.visibility)
        // A second click while a search runs cancels it.
        a.b.menuSearch.performClick()
        assertEquals(s(R.string.search_cancelled), toast())
        assertEquals(View.GONE, a.b.searchProgress.visibility)
        // With nothing listening, the search ends with the search_empty toast.
        search(a)
        assertEquals(s(R.string.search_empty), toast())
        dev = StubDevice.start("127.0.0.2")
        search(a); val d = dialog()
        val cb = d.all().filterIsInstance<CheckBox>().single()
        // The found device is preselected, its label starts with the device name, and it has no
        // ip_conflict tag.
        assertTrue(cb.isChecked && cb.text.startsWith("Stub 7200H") && s(R.string.ip_conflict_tag) !in cb.text)
        // select_none clears every box, and clicking the box selects it again, so the button
        // counts 1 selected.
        click(d.window!!.decorView, s(R.string.select_none))
        cb.performClick()
        val ok = d.getButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals(s(R.string.add_selected_n, 1), ok.text)
        ok.performClick(); idle()
        assertEquals(s(R.string.added_n, 1), toast())
        // The stored terminal takes its name, MAC, version and type from the reply, with port 80
        // and the MATRIX category.
        assertEquals(listOf(TerminalInfo("Stub 7200H", "127.0.0.2", 80, DeviceCategory.MATRIX, MAC, StubDevice.VER, StubDevice.TYPE)), store().all())
        // The empty panel hides once a terminal is stored.
        assertEquals(View.GONE, a.pages.emptyPanel.visibility)
        // Restarted with mxa, the StubDevice answers only SEARCHMX on UDP 50080 and gives no name,
        // so the label starts with the type and category instead.
        dev!!.close(); dev = StubDevice.start("127.0.0.2", true)
        search(a)
        assertTrue(dialog().all().filterIsInstance<CheckBox>().single().text.startsWith("7200H · Matrix · 7200H-UDP"))
    }

    @Test fun foundDeviceIpChangeReachesDeviceAndRow() {
        val dv = StubDevice.start("127.0.0.2").also { dev = it }
        search(launch())
        // The views from the device's checkbox onward, so the first Spinner and the modify_ip
        // button found belong to that row.
        val v = dialog().all().let { l -> l.drop(l.indexOfFirst { it is CheckBox && it.text.startsWith("Stub 7200H") }) }
        val sp = v.first { it is Spinner } as Spinner
        // The row's spinner starts on the device's current address.
        assertEquals("127.0.0.2", sp.selectedItem)
        v.first { (it as? TextView)?.text == s(R.string.modify_ip) }.performClick(); idle()
        val ipd = dialog()
        // The IP dialog shows a line that ends with the device's MAC.
        assertTrue(ipd.all().any { it is TextView && it.text.endsWith(MAC) })
        ipd.all().filterIsInstance<EditText>()[0].setText("127.0.0.3")
        ipd.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The row's spinner switches to the new address once the change succeeds.
        waitFor { sp.selectedItem == "127.0.0.3" }
        // The StubDevice now listens on the new address.
        assertEquals("127.0.0.3", dv.ip)
        assertEquals(s(R.string.ip_change_ok, "127.0.0.2", "127.0.0.3"), toast())
    }

    @Test fun manualAddStoresProbedCategory() {
        dev = StubDevice.start("127.0.0.2")
        val a = launch()
        a.b.menuAdd.performClick(); idle()
        val d = dialog()
        // The first EditText is the address.
        d.all().filterIsInstance<EditText>()[0].setText("127.0.0.2")
        val btn = d.all().filterIsInstance<Button>().first { it.text == s(R.string.probe_type) }
        btn.performClick()
        // While probing, the button shows the probing text and is disabled.
        assertEquals(s(R.string.probing), btn.text); assertFalse(btn.isEnabled)
        // The button is enabled again when the probe ends.
        waitFor { btn.isEnabled }
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(s(R.string.terminal_add_ok, "127.0.0.2:80"), toast())
        assertFalse(d.isShowing)
        // The category stored is the probed one, MATRIX.
        assertEquals(DeviceCategory.MATRIX, store().byKey("127.0.0.2:80")!!.category)
    }

    @Test fun discoveryMergesHalvesAndFlushesALoneOne() {
        var rep = listOf<String>()
        // A single peer answers each request containing "search" with the replies in rep at that
        // time.
        peer("127.0.0.5", 8600) { _, t -> if ("search" in t) rep else emptyList() }
        val di = """{"cmd":"devinfo","name":"M1","type":"T9","ver":"2.1","mac":"00:11"}"""
        fun net(ip: String) = """{"cmd":"netinfo","mac":"00:11","ip":"$ip"}"""
        // The replies are set first, then a new ServerDiscovery probes 127.0.0.5.
        fun probe(vararg r: String): Server? { rep = r.toList(); return ServerDiscovery(app()).probeHost("127.0.0.5") }
        val m = Server("M1", "10.0.0.7", 80, DeviceCategory.MATRIX, "T9", emptyList(), "00:11", "2.1")
        // devinfo and netinfo are merged into one Server, and the address comes from netinfo.
        assertEquals(m, probe(di, net("10.0.0.7")))
        // The order of the two halves does not matter.
        assertEquals(m, probe(net("10.0.0.7"), di))
        // A link-local address in netinfo is replaced by the probed address 127.0.0.5.
        assertEquals(m.copy(ip = "127.0.0.5"), probe(net("169.254.1.2"), di))
        val t0 = System.currentTimeMillis()
        // A devinfo with no netinfo still gives a Server with the probed address, but only after
        // waiting at least 400 ms.
        assertEquals(m.copy(ip = "127.0.0.5"), probe(di))
        assertTrue(System.currentTimeMillis() - t0 >= 400)
        // A netinfo alone gives the address and MAC with an empty name, type and version.
        assertEquals(Server("", "10.0.0.7", 80, DeviceCategory.MATRIX, "", emptyList(), "00:11", ""), probe(net("10.0.0.7")))
        // No reply gives null.
        assertNull(probe())
    }

    @Test fun virtualIpAndRank() {
        // Link-local, 192.168.56.x, 0.x.x.x, multicast, broadcast, and addresses with three parts
        // or non-digits count as virtual.
        listOf("169.254.1.1", "192.168.56.3", "0.1.2.3", "224.0.0.1", "255.255.255.255", "1.2.3", "a.1.2.3")
            .forEach { assertTrue(it, ServerDiscovery.isVirtualIpHeuristic(it)) }
        listOf("10.0.0.1", "192.168.1.5", "172.16.0.1", "127.0.0.2", "223.1.1.1")
            .forEach { assertFalse(it, ServerDiscovery.isVirtualIpHeuristic(it)) }
        // 10.x and 192.168.x rank 0, 172.16 to 172.31 rank 1, and everything else, including
        // 172.32, 192.169, public and malformed addresses, ranks 2.
        assertEquals(listOf(0, 0, 1, 1, 2, 2, 2, 2), listOf("10.9.9.9", "192.168.0.1", "172.16.1.1", "172.31.1.1",
            "172.32.1.1", "192.169.0.1", "8.8.8.8", "x").map { ServerDiscovery.ipRank(it) })
    }

    @Test fun netSetterFallsBackToUcNetset() {
        val got = CopyOnWriteArrayList<String>(); var code = 0
        // Records every request. Port 8600 refuses with code 4. Port 8627 first acks with code 0
        // for another MAC, then acks for the test MAC in lower case with the current code.
        peer("127.0.0.6", 8600, 8627) { p, t -> got.add(t)
            if (p == 8600) listOf("""{"cmd":"netset_ack","code":4}""")
            else listOf("""{"type":"UC_NETSET_ACK","mac":"AA:00","code":0}""", """{"type":"UC_NETSET_ACK","mac":"${MAC.lowercase()}","code":$code}""") }
        fun set(c: DeviceCategory, mac: String = MAC, mask: String = "255.0.0.0") = NetSetter.setNetwork(c, "127.0.0.6", mac, "10.0.0.8", mask, "10.0.0.1")
        val m = set(DeviceCategory.MATRIX)
        // The netset on 8600 is refused, yet the result is ok with viaIpMgr set: UC_NETSET on 8627
        // succeeded.
        assertTrue(m.ok && m.viaIpMgr)
        val uc = JSONObject(got.last())
        // The UC_NETSET request carries the token that the result reports, plus the new address,
        // mask and gateway.
        assertEquals(listOf("UC_NETSET", MAC, m.token, "10.0.0.8", "255.0.0.0", "10.0.0.1"),
            listOf("type", "mac", "token", "ip", "mask", "gw").map { uc.getString(it) })
        // netset on 8600 was tried first.
        assertEquals("netset", JSONObject(got.first()).getString("cmd"))
        // The ack for the test MAC now refuses with code 3.
        code = 3
        // The code-0 ack for MAC AA:00 is ignored, so the result is the refusal with code 3.
        assertEquals(NetSetter.Result(false, true, message = "UC_NETSET 拒绝 code=3"), set(DeviceCategory.SPLICE))
        // An empty mask gives the same result.
        assertEquals(NetSetter.Result(false, true, message = "UC_NETSET 拒绝 code=3"), set(DeviceCategory.SPLICE, mask = ""))
        val n = got.size
        // A blank MAC is rejected without success and without viaIpMgr.
        assertFalse(set(DeviceCategory.PLAYER, " ").let { it.ok || it.viaIpMgr })
        // No request arrives within 300 ms, so the blank MAC sent nothing.
        Thread.sleep(300); assertEquals(n, got.size)
    }

    @Test fun ipDialogConfirmChecksFields() {
        val a = launch()
        val (ip, mask, gw) = List(3) { EditText(a) }
        // A dialog that is open, so the test can check that it closes only on valid input.
        val d = AlertDialog.Builder(a).setMessage("x").show()
        var out: List<String>? = null
        val onOk: (String, String, String) -> Unit = { x, y, z -> out = listOf(x, y, z) }
        fun ok(i: String, m: String = "255.255.255.0", g: String = "10.0.0.1"): String? {
            ip.setText(i); mask.setText(m); gw.setText(g)
            MainActivity.onInputDialogConfirm(ip, mask, gw, a, "10.0.0.2", setOf("10.0.0.9"), d, onOk, ip)
            // The newest toast is the validation message for the input just tried.
            return toast()
        }
        fun bad(f: Int) = s(R.string.err_invalid_ip_field, s(f))
        // An empty address is reported with the new IP field's label.
        assertEquals(bad(R.string.label_new_ip), ok(""))
        // An octet of 256 is rejected.
        assertEquals(bad(R.string.label_new_ip), ok("10.0.0.256"))
        // A mask with three parts is rejected.
        assertEquals(bad(R.string.label_mask), ok("10.0.0.3", "255.255.0"))
        // A blank gateway has its own message.
        assertEquals(s(R.string.ip_gw_required), ok("10.0.0.3", g = " "))
        assertEquals(bad(R.string.label_gw), ok("10.0.0.3", g = "10.0.0.x"))
        // An address already in the taken set gives a conflict message.
        assertEquals(s(R.string.ip_conflict_target, "10.0.0.9"), ok("10.0.0.9"))
        // After every rejected input the dialog is still open and onOk was never called.
        assertTrue(d.isShowing && out == null)
        // Spaces around the address are trimmed before the checks and the callback.
        ok(" 10.0.0.3 ")
        assertFalse(d.isShowing)
        assertEquals(listOf("10.0.0.3", "255.255.255.0", "10.0.0.1"), out)
    }
}
