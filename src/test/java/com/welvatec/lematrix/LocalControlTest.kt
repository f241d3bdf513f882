/*
 * Robolectric tests of the local matrix-control screen and its helpers: TCP and UDP sessions
 * driven by the screen's buttons, template editing and validation, custom buttons, saved names and
 * dimensions, template expansion and byte framing, template migration, and JSON round trips.
 * Settings are seeded through MxStore before openLocal launches the activity and switches to
 * Screen.LOCAL. Peers are real loopback sockets, so each test reads exactly the bytes a click
 * sends. Buttons are found by their visible text, and the log is read from the last monospace
 * TextView.
 */
package com.welvatec.lematrix

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class LocalControlTest {
    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    private val lo = InetAddress.getByName("127.0.0.1")
    /**
     * idle runs the work posted to the main looper before any views are searched.
     */
    private fun openLocal() = launch().also { it.showScreen(MainActivity.Screen.LOCAL); idle() }
    private fun MainActivity.views() = views(pages.localScreen)
    /**
     * first throws when no button carries the text, so a missing label fails the test right there.
     */
    private fun MainActivity.click(t: String) { views().filterIsInstance<Button>().first { it.text == t }.performClick(); idle() }
    private fun MainActivity.log() = views().filterIsInstance<TextView>().last { it.typeface == Typeface.MONOSPACE }.text.toString()
    /**
     * A field is taken as the view that follows the non-editable TextView showing its label, in
     * the dialog's tree order.
     */
    private fun AlertDialog.edit(label: String): EditText { val v = views(window!!.decorView); return v[v.indexOfFirst { it !is EditText && (it as? TextView)?.text == label } + 1] as EditText }
    /**
     * read may return fewer bytes than asked, so it loops until n bytes have arrived. The 3 s
     * timeout stops a hang if fewer are sent.
     */
    private fun Socket.readN(n: Int) = ByteArray(n).also { b -> soTimeout = 3000; var k = 0; while (k < n) k += getInputStream().read(b, k, n - k) }
    private fun hex(b: ByteArray) = b.joinToString(" ") { "%02X".format(it) }

    @Test fun tcpConnectSwitchAndReceive() = ServerSocket(0, 5, lo).use { ss ->
        MxStore.saveConn(ctx, MxLocalConn(0, "127.0.0.1", ss.localPort, 6000))
        MxStore.saveActiveTemplateMode(ctx, "7200H")
        val a = openLocal()
        a.click("连接")
        val s = ss.accept()
        waitFor(4000) { a.views().any { it is TextView && it.text == "TCP 127.0.0.1:${ss.localPort}" } }
        a.click("OUT2"); a.click("切换")
        assertEquals("1B2.", String(s.readN(4)))
        // Selections add up: with OUT3 added to OUT2, the switch command names both outputs, so
        // 1B2. becomes 1B2,3.
        a.click("OUT3"); a.click("切换")
        assertEquals("1B2,3.", String(s.readN(6)))
        a.click("S3"); a.click("清除")
        assertEquals("Clear3.", String(s.readN(7)))
        s.getOutputStream().write("V:1->2!\r\n".toByteArray())
        waitFor(4000) { a.log().contains("← V:1->2!") }
        assertTrue(a.log().contains("→ 1B2,3."))
        // Closing happens asynchronously, so the test polls isOpen before closing its own end.
        a.click("断开"); waitFor(4000) { !a.mxConn.isOpen }; s.close()
    }

    @Test fun udpConnectQueryAndReceive() = DatagramSocket(0, lo).use { peer ->
        MxStore.saveConn(ctx, MxLocalConn(1, "127.0.0.1", 5000, peer.localPort))
        MxStore.saveActiveTemplateMode(ctx, "7200H-UDP")
        val a = openLocal()
        a.click("连接"); waitFor(4000) { a.mxConn.isOpen }
        repeat(100) { a.mxConn.open(a.mxConn.conf); Thread.sleep(5); assertTrue(a.mxConn.isOpen) } // reopened: the old loop leaves it open
        peer.soTimeout = 3000
        val p = DatagramPacket(ByteArray(64), 64)
        a.click("状态查询"); peer.receive(p)
        assertEquals("Status.", String(p.data, 0, p.length))
        a.click("IN4"); a.click("全切"); peer.receive(p)
        assertEquals("4All.", String(p.data, 0, p.length))
        // The peer replies to the address the app's query came from, and the reply must show up in
        // the log.
        peer.send(DatagramPacket("V:4->1!".toByteArray(), 7, p.socketAddress))
        waitFor(4000) { a.log().contains("← V:4->1!") }
        a.mxConn.close()
    }

    @Test fun blankHostAndNotConnected() {
        val a = openLocal()
        assertTrue(a.views().any { it is TextView && it.text == a.getString(R.string.not_connected) })
        assertFalse(a.views().any { it is Button && it.text == "仅视频" })
        // With no host configured, connecting only logs an error, and a switch logs a message
        // instead of sending anything. The 仅视频 button is absent under the default template.
        a.click("连接"); waitFor(4000) { a.log().contains("! 未配置目标 IP") }
        a.click("OUT1"); a.click("切换"); waitFor(4000) { a.log().contains("! 未连接") }
    }

    @Test fun invalidTemplateRefused() {
        val a = openLocal()
        a.click("编辑")
        val d = dialog()
        // A blank SwOne is refused: the dialog stays open, the log records 模板无效, and the saved
        // 7100 template keeps {in}V{out}.
        d.edit("SwOne").setText(" "); d.ok()
        assertTrue(d.isShowing)
        assertTrue(a.log().contains("模板无效"))
        assertEquals("{in}V{out}.", MxStore.findTemplate(MxStore.loadTemplates(ctx), "7100").swOne)
        // Once SwOne and SwOneVideo are both filled, the dialog closes, the template is saved, and
        // the 仅视频 button appears.
        d.edit("SwOne").setText("{in}X{out}."); d.edit("SwOneVideo").setText("{in}Y{out}."); d.ok()
        assertFalse(d.isShowing)
        assertEquals("{in}X{out}.", MxStore.findTemplate(MxStore.loadTemplates(ctx), "7100").swOne)
        assertTrue(a.views().any { it is Button && it.text == "仅视频" })
    }

    @Test fun customButtonHexCrcCountTimes() = ServerSocket(0, 5, lo).use { ss ->
        MxStore.saveButtons(ctx, listOf(MxBtnConf("B1", 2, "127.0.0.1", ss.localPort, true, listOf("01 03 00 00 00 01 {crc}"), 3, 5)))
        val a = openLocal()
        assertTrue(a.views().any { it is TextView && it.text == "TCP 127.0.0.1:${ss.localPort}" })
        a.click("B1")
        // All three sends share one accepted connection, and {crc} expands each frame to end in 84
        // 0A, so 24 bytes arrive.
        ss.accept().use { s -> assertEquals(List(3) { "01 03 00 00 00 01 84 0A" }.joinToString(" "), hex(s.readN(24))) }
        waitFor(4000) { a.log().split("\n").count { it == "→ 01 03 00 00 00 01 84 0A" } == 3 }
    }

    @Test fun namesAndDimsPersist() {
        val a = openLocal()
        // A long press opens the rename dialog for that input, with the field labelled in1. The
        // saved name replaces the IN1 label.
        a.views().filterIsInstance<Button>().first { it.text == "IN1" }.performLongClick(); idle()
        dialog().run { edit("in1").setText("Cam"); ok() }
        assertEquals("Cam", MxStore.loadNames(ctx)["in1"])
        a.click("尺寸")
        // A scene count of 0 is stored as 1, so the result is Dims(2, 3, 1).
        dialog().run { edit("输入").setText("2"); edit("输出").setText("3"); edit("场景").setText("0"); ok() }
        assertEquals(MxStore.Dims(2, 3, 1), MxStore.loadDims(ctx))
        // A new launch shows IN2 and Cam for the two inputs, OUT1 to OUT3, and S1 only.
        val b = openLocal().views().filterIsInstance<Button>().map { it.text.toString() }
        assertTrue(b.containsAll(listOf("Cam", "IN2", "OUT3", "S1")))
        assertFalse(b.any { it in listOf("IN1", "IN3", "OUT4", "S2") })
    }

    @Test fun replaceAndFrameBytes() {
        val p = mapOf("in" to "1", "out" to "10", "scene" to "255", "x" to "abc")
        // {out:02X} turns 10 into 0A, {scene:05d} pads 255 to 00255, and [scene:04X] gives 00FF.
        // The unknown {y} and [y] stay as written.
        assertEquals("1V0A.0025500FF{y}[y]", MxTpl.replace("{in}V{out:02X}.{scene:05d}[scene:04X]{y}[y]", p))
        // A hex format applied to the non-number abc leaves the value unformatted.
        assertEquals("00FF abc {cs}", MxTpl.replace("[scene:04X] {x:04X} {cs}", p))
        // In hex mode, {cs} appends the byte sum, here 01 + 02 = 03.
        assertEquals("01 02 03", hex(MxTpl.frameBytes("01 02 {cs}", true, null)!!))
        // In text mode the sum is written as hex text: 0x41 + 0x42 = 0x83, giving AB83.
        assertEquals("AB83", String(MxTpl.frameBytes("AB{cs}", false, null)!!))
        // Colons, dashes and commas separate bytes just like spaces, and {crc} appends two bytes,
        // 37 4B.
        assertEquals("31 32 33 34 35 36 37 38 39 37 4B", hex(MxTpl.frameBytes("31:32:33:34:35-36-37,38,39{crc}", true, null)!!))
        val e = StringBuilder()
        // A bad frame returns null and writes the reason into e, both for odd length and for a
        // token that isn't hex.
        assertNull(MxTpl.frameBytes("012", true, e)); assertEquals("HEX 长度为奇数", e.toString())
        e.setLength(0); assertNull(MxTpl.frameBytes("01 G2", true, e)); assertTrue(e.contains("G2"))
    }

    @Test fun templatesSeedAndMigrate() {
        val pr = ctx.getSharedPreferences("lematrix_local", Context.MODE_PRIVATE)
        // An empty store is seeded with the defaults and records version 4.
        assertEquals(MxTemplate.defaults(), MxStore.loadTemplates(ctx)); assertEquals(4, pr.getInt("tplVer", 0))
        val d = MxTemplate.defaults()
        fun put(ver: Int, vararg t: MxTemplate) = pr.edit().putString("templates", JSONArray(t.map { it.toJson() }).toString()).putInt("tplVer", ver).commit()
        put(1, d[0], d[1].copy(swOne = "x"), d[3])
        // Data from version 1 gets the defaults restored: d[1]'s edited swOne is reset and the
        // missing d[2] is added.
        assertEquals(listOf(d[0], d[1], d[2], d[3]), MxStore.loadTemplates(ctx))
        put(3, d[0], d[2].copy(udpPort = 6000))
        // Version 3 keeps deleted entries deleted but resets d[2]'s udpPort.
        assertEquals(listOf(d[0], d[2]), MxStore.loadTemplates(ctx))
        put(3, d[2].copy(remark = "mine"))
        // A user remark survives the migration.
        assertEquals(listOf(d[2].copy(remark = "mine")), MxStore.loadTemplates(ctx))
        put(4, MxTemplate(""), MxTemplate("A", swOne = "", remark = "r"))
        // At version 4, entries with a blank Mode or a blank swOne are dropped, and with none left
        // the defaults are seeded again.
        assertEquals(d, MxStore.loadTemplates(ctx))
    }

    @Test fun jsonRoundTrips() {
        (MxTemplate.defaults() + MxTemplate("Z", isHex = true, swOne = "", mSplice = "")).forEach { assertEquals(it, MxTemplate.fromJson(it.toJson())) }
        // A Bps value that isn't a number leaves the default, so the result equals
        // MxTemplate("M").
        assertEquals(MxTemplate("M"), MxTemplate.fromJson(JSONObject("""{"Mode":"M","Bps":"fast"}""")))
        val b = MxBtnConf("n", 3, "1.2.3.4", 9, true, listOf("AA {crc}", ""), 4, 0)
        assertEquals(b, MxBtnConf.fromJson(b.toJson()))
        // A Count below 1 is raised to 1, and a negative DelayMs becomes 0.
        assertEquals(MxBtnConf(count = 1, delayMs = 0), MxBtnConf.fromJson(JSONObject("""{"Count":0,"DelayMs":-5}""")))
    }
}
