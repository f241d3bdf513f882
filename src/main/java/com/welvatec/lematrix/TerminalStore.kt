/*
 * Keeps an ordered list of terminals in memory and mirrors it to private SharedPreferences as one
 * JSON array string. The constructor loads that array once, and each method that changes the list
 * calls save(), which rewrites the whole array. Lookups go by list index or by each entry's key
 * string. The key of the last used terminal is stored under its own preference and is read and
 * written directly, not through the list. Methods that remove an entry or change its ip also
 * update that stored key.
 */
package com.welvatec.lematrix

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

class TerminalStore(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * The list order is the order the terminals are saved in; all() returns a copy, so callers
     * cannot change the list through it.
     */
    private val list = mutableListOf<TerminalInfo>()

    init { load() }

    val size: Int get() = list.size
    fun all(): List<TerminalInfo> = list.toList()
    fun get(index: Int): TerminalInfo? = list.getOrNull(index)
    fun byKey(key: String): TerminalInfo? = list.firstOrNull { it.key == key }
    fun indexOfKey(key: String): Int = list.indexOfFirst { it.key == key }

    /** Add a terminal. Dedups by key: a same ip:port only updates name/category/model. Returns true if newly added. */
    fun add(t: TerminalInfo): Boolean {
        val idx = indexOfKey(t.key)
        // An existing key is merged, not added. If the stored name is "Lab" and the incoming name
        // is blank or equals its own key, "Lab" is kept; an UNKNOWN category or a blank model also
        // keeps the old value.
        if (idx >= 0) {
            val old = list[idx]
            val merged = old.copy(
                name = t.name.takeIf { it.isNotBlank() && it != t.key } ?: old.name,
                category = if (t.category != DeviceCategory.UNKNOWN) t.category else old.category,
                model = t.model.takeIf { it.isNotBlank() } ?: old.model
            )
            // Saves only when the copy is not equal to the old entry, and returns false even when
            // fields changed.
            if (merged != old) { list[idx] = merged; save() }
            return false
        }
        list.add(t); save(); return true
    }

    /**
     * Clears lastKey when it pointed at the removed entry; an index out of range does nothing.
     */
    fun removeAt(index: Int) { if (index in list.indices) { val k = list.removeAt(index).key; if (lastKey == k) lastKey = null; save() } }
    fun removeByKey(key: String) { val i = indexOfKey(key); if (i >= 0) removeAt(i) }

    /** Move the item with key up (delta < 0) or down (delta > 0). */
    fun move(key: String, delta: Int) {
        val i = indexOfKey(key); val j = i + delta
        // With three entries, the first one and delta -1 gives j = -1, so nothing moves; delta 2
        // removes it and reinserts it at index 2, the end.
        if (i < 0 || j !in list.indices) return
        val t = list.removeAt(i); list.add(j, t); save()
    }

    /** Change ip. Port and other fields stay; key changes, so lastKey follows. Fails if the new ip:port already exists (no merge). */
    fun updateIp(oldKey: String, newIp: String): Boolean {
        val i = indexOfKey(oldKey); if (i < 0) return false
        val newKey = "$newIp:${list[i].port}"
        // Also fails when newIp equals the current ip, because newKey then finds this same entry.
        if (indexOfKey(newKey) >= 0) return false
        list[i] = list[i].copy(ip = newIp)
        if (lastKey == oldKey) lastKey = newKey
        save(); return true
    }

    /** Update nickname by index (no-op if unchanged / blank). */
    fun updateName(index: Int, name: String) {
        // Blank values are ignored, so these updaters can never clear a field.
        if (index !in list.indices || name.isBlank() || list[index].name == name) return
        list[index] = list[index].copy(name = name); save()
    }

    /** Update uid / version / model by index (no-op if unchanged / blank). */
    fun updateUid(index: Int, uid: String) {
        if (index !in list.indices || uid.isBlank() || list[index].uid == uid) return
        list[index] = list[index].copy(uid = uid); save()
    }
    fun updateVersion(index: Int, version: String) {
        if (index !in list.indices || version.isBlank() || list[index].version == version) return
        list[index] = list[index].copy(version = version); save()
    }
    fun updateCategory(index: Int, category: DeviceCategory) {
        if (index !in list.indices || category == DeviceCategory.UNKNOWN || list[index].category == category) return
        list[index] = list[index].copy(category = category); save()
    }
    fun updateModel(index: Int, model: String) {
        if (index !in list.indices || model.isBlank() || list[index].model == model) return
        list[index] = list[index].copy(model = model); save()
    }

    // Key of the last used terminal.
    var lastKey: String?
        get() = prefs.getString(KEY_LAST, null)
        set(value) { prefs.edit().putString(KEY_LAST, value).apply() }

    private fun load() {
        list.clear()
        try {
            // A missing port reads as 80. Bad JSON is ignored by the catch, and entries read
            // before the error stay in the list.
            val arr = JSONArray(prefs.getString(KEY_LIST, "[]") ?: "[]")
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                list.add(TerminalInfo(
                    name = o.optString("name", ""),
                    ip = o.optString("ip", ""),
                    port = o.optInt("port", 80),
                    category = DeviceCategory.from(o.optString("category", "")),
                    uid = o.optString("uid", ""),
                    version = o.optString("version", ""),
                    model = o.optString("model", "")))
            }
        } catch (_: Exception) {}
    }

    private fun save() {
        val arr = JSONArray()
        list.forEach {
            arr.put(JSONObject().apply {
                put("name", it.name); put("ip", it.ip); put("port", it.port)
                put("category", it.category.key)
                // Blank optional fields are left out; load() reads a missing field back as "".
                if (it.uid.isNotBlank()) put("uid", it.uid)
                if (it.version.isNotBlank()) put("version", it.version)
                if (it.model.isNotBlank()) put("model", it.model)
            })
        }
        // apply() writes asynchronously; the in-memory list already holds the new state.
        prefs.edit().putString(KEY_LIST, arr.toString()).apply()
    }

    companion object {
        private const val PREF_NAME = "lematrix_terminals"
        private const val KEY_LIST = "terminals"
        private const val KEY_LAST = "last_key"
    }
}
