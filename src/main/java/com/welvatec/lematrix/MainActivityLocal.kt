/*
 * Builds and runs the local control screen: a connection bar, a template-driven command panel,
 * user-defined send buttons, and a 200-line log docked at the bottom. All screen state lives in
 * one LocalUi stored in the screen's tag, so buildLocalScreen must run before any other function
 * here reads it through lc. Clicks edit that state, persist it through MxStore, and rebuild the
 * affected views. go turns template commands into frames sent over the shared mxConn. fire opens
 * its own short-lived socket for each custom button.
 */
package com.welvatec.lematrix

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Space
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

/** State of the local control screen, kept in localScreen's tag. */
private class LocalUi {
    /**
     * lines backs the log view; log() trims it to the newest 200 entries.
     */
    lateinit var log: TextView; lateinit var logScroll: ScrollView; val lines = ArrayDeque<String>()
    lateinit var state: TextView; lateinit var connBtn: Button; lateinit var host: EditText; lateinit var port: EditText
    /**
     * tr is the transport spinner index, 0 for TCP and 1 for UDP. Each transport keeps its own
     * port, and the single port field shows the one for the current tr.
     */
    var tr = 0; var tcp = 5000; var udp = 6000
    /**
     * The default template here is replaced during buildLocalScreen.
     */
    var tpls = mutableListOf<MxTemplate>(); var tpl = MxTemplate("7100")
    lateinit var tplSp: Spinner; lateinit var remark: TextView; lateinit var cmds: LinearLayout; lateinit var btnBox: LinearLayout
    /**
     * names maps keys such as "in3" or "scene1" to custom labels. selIn and scene are 1-based.
     * outs holds the chosen 1-based outputs in ascending order.
     */
    var names = mutableMapOf<String, String>(); var selIn = 1; val outs = sortedSetOf<Int>(); var scene = 1
    var btns = mutableListOf<MxBtnConf>()
}

/**
 * Throws if the tag was never set, so this is only usable after buildLocalScreen.
 */
private val MainActivity.lc get() = pages.localScreen.tag as LocalUi
private const val NUM = InputType.TYPE_CLASS_NUMBER
private const val TXT = InputType.TYPE_CLASS_TEXT

internal fun MainActivity.buildLocalScreen() {
    // The tag must be set first, because showPort and the other helpers called below read it
    // through lc.
    val h = LocalUi(); pages.localScreen.tag = h
    val col = vbox().apply { setPadding(dp(12), dp(8), dp(12), dp(12)) }
    val root = vbox().apply { setBackgroundColor(DarkPalette.BG) }
    // A height of 0 with weight 1 lets the scrolling controls take all the space the 140dp log
    // below leaves.
    root.addView(ScrollView(this).apply { addView(col) }, LinearLayout.LayoutParams(-1, 0, 1f))
    h.log = text("", 11f, DarkPalette.TEXT_2).apply { typeface = Typeface.MONOSPACE }
    h.logScroll = ScrollView(this).apply { setBackgroundColor(DarkPalette.BG_DEEP); setPadding(dp(8), dp(4), dp(8), dp(4)); addView(h.log) }
    root.addView(h.logScroll, LinearLayout.LayoutParams(-1, dp(140)))
    pages.localScreen.addView(root)

    col.addView(head(getString(R.string.local_control)))
    val c = MxStore.loadConn(this); h.tr = c.transport; h.tcp = c.tcpPort; h.udp = c.udpPort
    // A spinner reports its initial selection, which equals h.tr and is ignored. On a real switch,
    // keepPort saves the typed port under the old transport before showPort shows the new one's.
    val trSp = spinner(listOf("TCP", "UDP"), h.tr) { if (it != h.tr) { keepPort(); h.tr = it; showPort() } }
    h.host = edit(c.host, TXT).apply { hint = "IP" }
    h.port = edit("", NUM).apply { hint = "端口" }
    listOf(h.host, h.port).forEach { it.setTextColor(DarkPalette.TEXT); it.setHintTextColor(DarkPalette.TEXT_DIM) }
    // This can only run once h.port exists.
    showPort()
    col.addView(row(trSp to 1f, h.host to 2f, h.port to 1f))
    h.connBtn = btn("连接") { toggleConn() }
    h.state = text("", 12f, DarkPalette.TEXT_MUTED)
    col.addView(row(h.connBtn to 0f, h.state to 1f))
    // Sent frames are prefixed with an arrow pointing out and received ones with an arrow pointing
    // in. State changes also refresh the status line.
    mxConn.listener = object : MxConn.Listener {
        override fun onFrame(frame: ByteArray, sent: Boolean) = log((if (sent) "→ " else "← ") + MxConn.formatFrame(frame))
        override fun onStateChanged(open: Boolean, detail: String) { showState(); log("· $detail") }
        override fun onError(msg: String) = log("! $msg")
    }
    showState()

    col.addView(head("模板"))
    h.tpls = MxStore.loadTemplates(this).toMutableList()
    h.tpl = MxStore.findTemplate(h.tpls, MxStore.loadActiveTemplateMode(this))
    // The active template is matched by identity; if it is not found, the spinner falls back to
    // index 0.
    h.tplSp = spinner(h.tpls.map { it.mode }, h.tpls.indexOfFirst { it === h.tpl }) {
        val t = h.tpls[it]
        // Choosing another template loads that template's TCP and UDP ports into the connection
        // bar, replacing any typed port.
        if (t !== h.tpl) { h.tcp = t.tcpPort; h.udp = t.udpPort; showPort(); setTpl(t) }
    }
    col.addView(row(h.tplSp to 1f, btn("添加") { tplDlg(null) } to 0f, btn("编辑") { tplDlg(h.tpl) } to 0f, btn("删除") { delTpl() } to 0f))
    h.remark = text(h.tpl.remark, 11f, DarkPalette.TEXT_MUTED); col.addView(h.remark)
    h.cmds = vbox(); col.addView(h.cmds); buildCmds()

    col.addView(head("自定义按钮"))
    h.btns = MxStore.loadButtons(this).toMutableList()
    h.btnBox = vbox(); col.addView(h.btnBox); buildBtns()
    col.addView(row(btn("添加按钮") { btnDlg(-1) } to 1f))
}

private fun MainActivity.vbox() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

private fun MainActivity.head(s: String) = text(s, 15f, DarkPalette.ACCENT).apply { paint.isFakeBoldText = true; setPadding(0, dp(12), 0, dp(4)) }

private fun MainActivity.edit(v: String, type: Int) = EditText(this).apply { setText(v); inputType = type; textSize = 14f }

private fun MainActivity.field(p: LinearLayout, label: String, v: String, type: Int = TXT): EditText {
    p.addView(text(label, 12f, DarkPalette.TEXT_MUTED))
    return edit(v, type).also { p.addView(it) }
}

private fun MainActivity.mark(b: View, on: Boolean) {
    b.background = GradientDrawable().apply { setColor(if (on) DarkPalette.ACCENT else DarkPalette.CARD); cornerRadius = dp(6).toFloat(); setStroke(dp(1), DarkPalette.STROKE) }
}

private fun MainActivity.btn(s: String, on: () -> Unit) = Button(this).apply {
    text = s; isAllCaps = false; textSize = 13f; setTextColor(DarkPalette.TEXT)
    minHeight = 0; minimumHeight = 0; minWidth = 0; minimumWidth = 0
    setPadding(dp(8), dp(8), dp(8), dp(8)); mark(this, false); setOnClickListener { on() }
}

/**
 * A positive weight gets width 0 so that weights share the row; otherwise the view wraps its
 * content. Every cell gets 2dp margins.
 */
private fun MainActivity.row(vararg v: Pair<View, Float>) = LinearLayout(this).apply {
    gravity = Gravity.CENTER_VERTICAL
    v.forEach { (x, w) -> addView(x, LinearLayout.LayoutParams(if (w > 0) 0 else -2, -2, w).apply { setMargins(dp(2), dp(2), dp(2), dp(2)) }) }
}

/**
 * The last chunk is padded with Spaces so every cell keeps the same width. For example, 6 buttons
 * at 4 per row give one full row, then 2 buttons and 2 spaces.
 */
private fun MainActivity.flow(vs: List<View>, per: Int = 4) = vbox().apply {
    vs.chunked(per).forEach { c -> addView(row(*(c + List(per - c.size) { Space(this@flow) }).map { it to 1f }.toTypedArray())) }
}

private fun MainActivity.spinner(items: List<String>, sel: Int, on: (Int) -> Unit) = Spinner(this).apply {
    adapter = darkAdapter(items); setSelection(sel.coerceAtLeast(0))
    onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) = on(pos)
        override fun onNothingSelected(p: AdapterView<*>?) {}
    }
}

/**
 * The positive button is given a null listener and then overridden after show(), because the
 * default listener would always dismiss. This way, ok() returning false keeps the dialog open for
 * correction.
 */
private fun MainActivity.dlg(title: String, view: View, ok: () -> Boolean) {
    val d = AlertDialog.Builder(this).setTitle(title)
        .setView(ScrollView(this).apply { setPadding(dp(16), dp(8), dp(16), 0); addView(view) })
        .setPositiveButton(R.string.yes, null).setNegativeButton(R.string.cancel, null).show()
    d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { if (ok()) d.dismiss() }
}

private fun MainActivity.confirm(msg: String, yes: () -> Unit) {
    AlertDialog.Builder(this).setTitle(R.string.remove).setMessage(msg)
        .setPositiveButton(R.string.yes) { _, _ -> yes() }.setNegativeButton(R.string.no, null).show()
}

/**
 * The whole text is rebuilt from the deque on each call. The scroll is posted so that it runs
 * after the TextView has been laid out at its new height.
 */
private fun MainActivity.log(s: String) {
    val h = lc; h.lines.addLast(s); while (h.lines.size > 200) h.lines.removeFirst()
    h.log.text = h.lines.joinToString("\n")
    h.logScroll.post { h.logScroll.scrollTo(0, h.log.height) }
}

private fun MainActivity.refuse(s: String) { log("! $s"); toast(s) }

/**
 * An empty or non-numeric port field leaves both stored ports unchanged.
 */
private fun MainActivity.keepPort() {
    val h = lc; val v = h.port.text.toString().trim().toIntOrNull() ?: return
    if (h.tr == 1) h.udp = v else h.tcp = v
}

private fun MainActivity.showPort() { val h = lc; h.port.setText("${if (h.tr == 1) h.udp else h.tcp}") }

private fun MainActivity.showState() {
    val h = lc; val open = mxConn.isOpen
    h.state.text = if (open) mxConn.conf.describe() else getString(R.string.not_connected)
    h.state.setTextColor(if (open) DarkPalette.ONLINE else DarkPalette.TEXT_MUTED)
    h.connBtn.text = if (open) "断开" else "连接"
}

/**
 * When a connection is open, the button only closes it. Otherwise the settings are saved before
 * the attempt, so they persist even if opening fails.
 */
private fun MainActivity.toggleConn() {
    val h = lc
    if (mxConn.isOpen) { mxConn.close(); return }
    keepPort()
    val c = MxLocalConn(h.tr, h.host.text.toString().trim(), h.tcp, h.udp); MxStore.saveConn(this, c)
    val conf = MxConn.Conf(if (c.transport == 1) MxConn.Transport.UDP else MxConn.Transport.TCP, c.host, c.tcpPort, c.udpPort)
    // The button stays disabled while the blocking open runs on a worker thread and is re-enabled
    // on the UI thread.
    h.connBtn.isEnabled = false
    Thread {
        // Only the blank-host text is returned without an onError post.
        val e = mxConn.open(conf)
        runOnUiThread { h.connBtn.isEnabled = true; if (e != null && c.host.isBlank()) log("! $e"); showState() }
    }.start()
}

private fun MainActivity.setTpl(t: MxTemplate) {
    val h = lc; h.tpl = t; MxStore.saveActiveTemplateMode(this, t.mode); h.remark.text = t.remark; buildCmds()
}

/**
 * The adapter is rebuilt because the template list may have gained or lost entries. If sel is not
 * in the list, the selection falls back to 0.
 */
private fun MainActivity.refreshTpls(sel: MxTemplate) {
    val h = lc; MxStore.saveTemplates(this, h.tpls); h.tpl = sel
    h.tplSp.adapter = darkAdapter(h.tpls.map { it.mode }); h.tplSp.setSelection(h.tpls.indexOf(sel).coerceAtLeast(0)); setTpl(sel)
}

/**
 * A new template starts as a copy of the current one with a blank mode and remark, so its other
 * fields come prefilled. One editor is created per JSON key, in key order.
 */
private fun MainActivity.tplDlg(old: MxTemplate?) {
    val h = lc; val src = (old ?: h.tpl.copy(mode = "", remark = "")).toJson()
    val f = vbox(); val ed = LinkedHashMap<String, TextView>()
    for (k in src.keys()) ed[k] = when (k) {
        "IsHex" -> CheckBox(this).apply { text = k; isChecked = src.optBoolean(k); f.addView(this) }
        "Bps", "TCPPort", "UDPPort" -> field(f, k, src.optString(k), NUM)
        else -> field(f, k, src.optString(k), TXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
    }
    dlg(if (old == null) "添加模板" else "编辑模板", f) {
        // The JSON is rebuilt from the editors: a checkbox gives a boolean and every other field
        // gives its text as a string.
        val t = MxTemplate.fromJson(JSONObject().apply { ed.forEach { (k, v) -> put(k, if (v is CheckBox) v.isChecked else v.text.toString()) } })
        when {
            !t.isValid -> { refuse("模板无效: Mode 与 SwOne 不能为空"); false }
            else -> { val i = h.tpls.indexOfFirst { it === old }; if (i >= 0) h.tpls[i] = t else h.tpls.add(t); refreshTpls(t); true }
        }
    }
}

private fun MainActivity.delTpl() {
    val h = lc
    // At least one template must remain. After a deletion, the first remaining template becomes
    // active.
    if (h.tpls.size < 2) { refuse("至少保留一个模板"); return }
    confirm("删除模板 ${h.tpl.mode}?") { h.tpls.remove(h.tpl); refreshTpls(h.tpls[0]) }
}

/**
 * Each button is labelled with its saved name or def plus its index. After a tap, all buttons are
 * re-marked through isOn, so a single-choice grid clears the previous highlight. A long press
 * opens the rename dialog.
 */
private fun MainActivity.pickGrid(key: String, def: String, n: Int, isOn: (Int) -> Boolean, tap: (Int) -> Unit): View {
    val bs = ArrayList<Button>()
    for (i in 1..n) bs += btn(lc.names["$key$i"] ?: "$def$i") { tap(i); bs.forEachIndexed { k, b -> mark(b, isOn(k + 1)) } }
        .apply { mark(this, isOn(i)); setOnLongClickListener { renameDlg("$key$i"); true } }
    return flow(bs)
}

private fun MainActivity.buildCmds() {
    val h = lc; val d = MxStore.loadDims(this); val t = h.tpl
    h.names = MxStore.loadNames(this).toMutableMap()
    // Selections are clamped to the current sizes. For example, selIn 9 with 4 inputs becomes 4,
    // and outputs above outNum are dropped.
    h.selIn = h.selIn.coerceAtMost(d.inNum).coerceAtLeast(1); h.outs.retainAll { it <= d.outNum }
    h.scene = h.scene.coerceAtMost(d.sceneNum).coerceAtLeast(1)
    // Actions whose template command is blank get no button.
    val acts = { l: List<Triple<String, String, () -> Unit>> -> flow(l.filter { it.second.isNotBlank() }.map { (s, _, f) -> btn(s, f) }) }
    h.cmds.apply {
        removeAllViews()
        addView(row(text("输入 (长按改名)", 12f, DarkPalette.TEXT_MUTED) to 1f, btn("尺寸") { dimsDlg() } to 0f))
        addView(pickGrid("in", "IN", d.inNum, { it == h.selIn }) { h.selIn = it })
        addView(text("输出 (可多选)", 12f, DarkPalette.TEXT_MUTED))
        addView(pickGrid("out", "OUT", d.outNum, { it in h.outs }) { if (!h.outs.remove(it)) h.outs += it })
        addView(acts(listOf(
            Triple("切换", t.swOne) { if (h.outs.size > 1 && t.swMut.isNotBlank()) go(t.swMut) else go(t.swOne, true) },
            Triple("仅视频", t.swOneVideo) { go(t.swOneVideo, true) },
            Triple("全切", t.swAll) { go(t.swAll) },
            Triple("关闭输出", t.outOff) { go(t.outOff, true) },
            Triple("全部关闭", t.outOffAll) { go(t.outOffAll) },
            Triple("直通", t.through) { go(t.through) },
            Triple("状态查询", t.statusQuery) { go(t.statusQuery) })))
        addView(text("场景", 12f, DarkPalette.TEXT_MUTED))
        addView(pickGrid("scene", "S", d.sceneNum, { it == h.scene }) { h.scene = it })
        addView(acts(listOf(Triple("调用", t.call) { go(t.call) }, Triple("保存", t.save) { go(t.save) },
            Triple("清除", t.presetClear) { go(t.presetClear) })))
    }
}

/** Sends [cmd] once, or once per chosen output when [perOut]. */
private fun MainActivity.go(cmd: String, perOut: Boolean = false) {
    // outs is a sorted set, so os is ascending.
    val h = lc; val os = h.outs.toList()
    if (perOut && os.isEmpty()) { refuse("未选择输出"); return }
    // Without perOut, the single frame uses the lowest chosen output, or 1 if none is chosen. For
    // example, outs {2,5} with perOut sends two frames, one with out 2 and one with out 5.
    for (o in if (perOut) os else listOf(os.firstOrNull() ?: 1)) {
        val p = mapOf("in" to "${h.selIn}", "out" to "$o", "outs" to MxTpl.joinOuts(os, h.tpl.mSplice), "scene" to "${h.scene}")
        val err = StringBuilder()
        val b = MxTpl.frameBytes(MxTpl.replace(cmd, p), h.tpl.isHex, err)
        // A frame that fails to build is logged and skipped, and the remaining outputs are still
        // sent.
        if (b == null) log("! $err") else mxConn.send(b)
    }
}

private fun MainActivity.renameDlg(key: String) {
    val h = lc; val f = vbox(); val e = field(f, key, h.names[key] ?: "")
    dlg(getString(R.string.rename), f) { h.names[key] = e.text.toString(); MxStore.saveNames(this, h.names); buildCmds(); true }
}

private fun MainActivity.dimsDlg() {
    // Each field that is blank or non-numeric keeps its old size. Every value is clamped to
    // 1..256, so 0 becomes 1 and 300 becomes 256.
    val d = MxStore.loadDims(this); val f = vbox(); val old = listOf(d.inNum, d.outNum, d.sceneNum)
    val e = listOf("输入", "输出", "场景").mapIndexed { i, l -> field(f, l, "${old[i]}", NUM) }
    dlg("尺寸", f) {
        val v = e.mapIndexed { i, x -> (x.text.toString().trim().toIntOrNull() ?: old[i]).coerceIn(1, 256) }
        MxStore.saveDims(this, MxStore.Dims(v[0], v[1], v[2])); buildCmds(); true
    }
}

private fun MainActivity.buildBtns() {
    val h = lc; h.btnBox.removeAllViews()
    h.btns.forEachIndexed { i, b ->
        h.btnBox.addView(row(btn(b.name.ifBlank { "#${i + 1}" }) { fire(b) } to 1f,
            text("${b.typeText} ${b.targetText}", 11f, DarkPalette.TEXT_MUTED) to 1f,
            btn("编辑") { btnDlg(i) } to 0f,
            btn("删除") { confirm("删除按钮 ${b.name}?") { h.btns.removeAt(i); MxStore.saveButtons(this, h.btns); buildBtns() } } to 0f))
    }
}

private fun MainActivity.btnDlg(i: Int) {
    // A negative or out-of-range index edits a fresh MxBtnConf and appends it on confirm.
    val h = lc; val b = h.btns.getOrNull(i) ?: MxBtnConf(); val f = vbox()
    val name = field(f, "名称", b.name)
    // commType 3 selects the UDP entry and any other value selects TCP. On save, UDP maps back to
    // 3 and TCP to 2.
    val type = spinner(listOf("TCP", "UDP"), if (b.commType == 3) 1 else 0) {}.also { f.addView(it) }
    val ip = field(f, "IP", b.ip); val port = field(f, "端口", "${b.port}", NUM)
    val hex = CheckBox(this).apply { text = "HEX"; isChecked = b.isHex }.also { f.addView(it) }
    val fr = field(f, "帧 (每行一帧)", b.frames.joinToString("\n"), TXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
    val cnt = field(f, "次数", "${b.count}", NUM); val dl = field(f, "间隔 ms", "${b.delayMs}", NUM)
    dlg(if (i < 0) "添加按钮" else "编辑按钮", f) {
        // An unparsable port, count or delay keeps the button's previous value. Count is raised to
        // at least 1 and delay to at least 0, and frames are the non-blank trimmed lines.
        val n = MxBtnConf(name.text.toString().trim(), if (type.selectedItemPosition == 1) 3 else 2, ip.text.toString().trim(),
            port.text.toString().trim().toIntOrNull() ?: b.port, hex.isChecked,
            fr.text.lines().map { it.trim() }.filter { it.isNotEmpty() },
            (cnt.text.toString().trim().toIntOrNull() ?: b.count).coerceAtLeast(1),
            (dl.text.toString().trim().toIntOrNull() ?: b.delayMs).coerceAtLeast(0))
        if (i >= 0) h.btns[i] = n else h.btns.add(n); MxStore.saveButtons(this, h.btns); buildBtns(); true
    }
}

/** Sends the button's frames [MxBtnConf.count] times to its own target, off the UI thread. */
private fun MainActivity.fire(b: MxBtnConf) = Thread {
    // The log touches views, so every message is posted to the UI thread.
    val ui = { s: String -> runOnUiThread { log(s) } }
    try {
        // A TCP connect waits at most 3000 ms. commType 3 uses a fresh UDP socket instead.
        val tcp = if (b.commType == 3) null else Socket().apply { connect(InetSocketAddress(b.ip, b.port), 3000) }
        val udp = if (tcp == null) DatagramSocket() else null
        try {
            (1..b.count).flatMap { b.frames }.forEachIndexed { k, fr ->
                if (k > 0 && b.delayMs > 0) Thread.sleep(b.delayMs.toLong())
                val err = StringBuilder(); val bytes = MxTpl.frameBytes(fr, b.isHex, err)
                // A frame that cannot be built is logged and skipped, and the rest continue.
                if (bytes == null) { ui("! ${b.name}: $err"); return@forEachIndexed }
                if (tcp != null) tcp.getOutputStream().apply { write(bytes); flush() }
                else udp!!.send(DatagramPacket(bytes, bytes.size, InetAddress.getByName(b.ip), b.port))
                ui("→ " + MxConn.formatFrame(bytes))
            }
        } finally { tcp?.close(); udp?.close() }
    } catch (e: Exception) { ui("! ${b.name}: ${e.message ?: e.javaClass.simpleName}") }
}.start()
