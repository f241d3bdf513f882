/*
 * Keeps the app's local settings in one private SharedPreferences file: templates, matrix sizes,
 * names, connection details, button configs and two mode switches. Lists and maps are stored as
 * JSON strings, and a parse error returns whatever was read before it, or nothing. loadTemplates
 * seeds default templates when none are valid, then runs upgrade steps keyed by the stored tplVer
 * and writes the changed list back at once.
 */
package com.welvatec.lematrix

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * 本地 SharedPreferences 存储：模板 / 名称 / 尺寸 / 本地连接 / 按钮配置。
 */
object MxStore {
    private const val PREF = "lematrix_local"

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    // ── 模板 ──
    fun loadTemplates(ctx: Context): List<MxTemplate> {
        val p = prefs(ctx)
        val raw = p.getString("templates", null)
        val out = ArrayList<MxTemplate>()
        if (!raw.isNullOrBlank()) {
            // Templates whose isValid is false are skipped, and bad JSON keeps only the entries
            // parsed before the error.
            try { val a = JSONArray(raw); for (i in 0 until a.length()) { val t = MxTemplate.fromJson(a.getJSONObject(i)); if (t.isValid) out.add(t) } } catch (_: Exception) {}
        }
        // Defaults are saved before the upgrade checks, so a first start also passes through them
        // with tplVer missing and read as 1.
        if (out.isEmpty()) { out.addAll(MxTemplate.defaults()); saveTemplates(ctx, out) }

        // The two version steps must stay in this order, because step 4 checks the value that step
        // 3 has just raised to 3.
        if (p.getInt("tplVer", 1) < 3) {
            // 7200H 模板替换为当前默认模板
            val realH = MxTemplate.defaults().first { it.mode == "7200H" }
            val idx = out.indexOfFirst { it.mode == "7200H" }
            if (idx >= 0) out[idx] = realH else out.add(realH)
            saveTemplates(ctx, out)
            // 若尚无 7200H-UDP 模板，则插入到 7200H 之后
            if (out.none { it.mode == "7200H-UDP" }) {
                val udp = MxTemplate.defaults().first { it.mode == "7200H-UDP" }
                val h = out.indexOfFirst { it.mode == "7200H" }
                // For [7100, 7200H, X], h is 1, so the UDP template lands at index 2; with no
                // 7200H it goes to the end.
                out.add(if (h >= 0) h + 1 else out.size, udp)
                saveTemplates(ctx, out)
            }
            p.edit().putInt("tplVer", 3).apply()
        }
        // 7200H-UDP 模板的 udpPort / swOne 与默认不符时替换为默认模板
        if (p.getInt("tplVer", 1) < 4) {
            val real = MxTemplate.defaults().first { it.mode == "7200H-UDP" }
            val idx = out.indexOfFirst { it.mode == "7200H-UDP" }
            // Only udpPort and swOne are compared, so other fields changed by the user survive the
            // version 4 step.
            if (idx < 0 || out[idx].udpPort != real.udpPort || out[idx].swOne != real.swOne) {
                if (idx >= 0) out[idx] = real else out.add(real)
                saveTemplates(ctx, out)
            }
            p.edit().putInt("tplVer", 4).apply()
        }
        return out
    }
    fun saveTemplates(ctx: Context, tpls: List<MxTemplate>) {
        val a = JSONArray(); tpls.forEach { a.put(it.toJson()) }
        prefs(ctx).edit().putString("templates", a.toString()).apply()
    }
    fun loadActiveTemplateMode(ctx: Context): String = prefs(ctx).getString("activeTpl", "7100") ?: "7100"
    fun saveActiveTemplateMode(ctx: Context, mode: String) { prefs(ctx).edit().putString("activeTpl", mode).apply() }
    /**
     * Falls back to the first stored template, then to a new MxTemplate("7100") when the list is
     * empty, so callers never get null.
     */
    fun findTemplate(tpls: List<MxTemplate>, mode: String): MxTemplate = tpls.firstOrNull { it.mode == mode } ?: tpls.firstOrNull() ?: MxTemplate("7100")

    // ── 尺寸 ──
    data class Dims(val inNum: Int, val outNum: Int, val sceneNum: Int)
    /**
     * Unsaved values default to 8 inputs, 8 outputs and 16 scenes.
     */
    fun loadDims(ctx: Context): Dims { val p = prefs(ctx); return Dims(p.getInt("inNum", 8), p.getInt("outNum", 8), p.getInt("sceneNum", 16)) }
    fun saveDims(ctx: Context, d: Dims) { prefs(ctx).edit().putInt("inNum", d.inNum).putInt("outNum", d.outNum).putInt("sceneNum", d.sceneNum).apply() }

    // ── 名称 ──
    fun loadNames(ctx: Context): Map<String, String> {
        val raw = prefs(ctx).getString("names", null) ?: return emptyMap()
        val m = HashMap<String, String>()
        // Keys come back in JSONObject order, and a non-string value is read through optString.
        try { val o = JSONObject(raw); o.keys().forEach { k -> m[k] = o.optString(k, "") } } catch (_: Exception) {}
        return m
    }
    fun saveNames(ctx: Context, n: Map<String, String>) {
        // The whole map replaces the stored one; blank names are left out and kept names are
        // trimmed.
        val o = JSONObject(); n.forEach { (k, v) -> if (v.isNotBlank()) o.put(k, v.trim()) }
        prefs(ctx).edit().putString("names", o.toString()).apply()
    }

    // ── 连接 ──
    fun loadConn(ctx: Context): MxLocalConn {
        val p = prefs(ctx)
        // Without saved values, transport is 0, host is empty, and the ports are 5000 and 6000.
        return MxLocalConn(p.getInt("transport", 0), p.getString("host", "") ?: "", p.getInt("tcpPort", 5000), p.getInt("udpPort", 6000))
    }
    fun saveConn(ctx: Context, c: MxLocalConn) {
        prefs(ctx).edit().putInt("transport", c.transport).putString("host", c.host).putInt("tcpPort", c.tcpPort).putInt("udpPort", c.udpPort).apply()
    }

    // ── 按钮 ──
    fun loadButtons(ctx: Context): List<MxBtnConf> {
        val raw = prefs(ctx).getString("buttons", null) ?: return emptyList()
        val out = ArrayList<MxBtnConf>()
        // No validity filter applies here, unlike templates.
        try { val a = JSONArray(raw); for (i in 0 until a.length()) out.add(MxBtnConf.fromJson(a.getJSONObject(i))) } catch (_: Exception) {}
        return out
    }
    fun saveButtons(ctx: Context, btns: List<MxBtnConf>) {
        val a = JSONArray(); btns.forEach { a.put(it.toJson()) }
        prefs(ctx).edit().putString("buttons", a.toString()).apply()
    }

    // ── 模式开关（本地 / 网络）──
    fun localModeEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean("mode_local", true)
    fun setLocalModeEnabled(ctx: Context, on: Boolean) { prefs(ctx).edit().putBoolean("mode_local", on).apply() }
    fun webModeEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean("mode_web", true)
    fun setWebModeEnabled(ctx: Context, on: Boolean) { prefs(ctx).edit().putBoolean("mode_web", on).apply() }
}
