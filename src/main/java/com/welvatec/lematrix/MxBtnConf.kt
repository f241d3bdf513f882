/*
 * Converts a console button's settings to and from JSON. toJson and fromJson use the same
 * capitalized keys, so fromJson can read what toJson writes.
 */
package com.welvatec.lematrix

import org.json.JSONArray
import org.json.JSONObject

/**
 * 控制台自定义按钮：一个按钮 = 下发目标 + 一帧或多帧。
 */
data class MxBtnConf(
    val name: String = "",
    val commType: Int = 2,          // 3=UDP，其余按 TCP
    val ip: String = "",
    val port: Int = 5000,
    val isHex: Boolean = false,
    val frames: List<String> = emptyList(),
    val count: Int = 1,             // 发送次数
    val delayMs: Int = 200          // 延迟（毫秒）
) {
    /** 通信类型文案。 */
    val typeText: String get() = if (commType == 3) "UDP" else "TCP"

    /** 目标地址文案 ip:port。 */
    val targetText: String get() = "$ip:$port"

    fun toJson(): JSONObject = JSONObject().apply {
        put("Name", name)
        put("CommType", commType)
        put("Ip", ip)
        put("Port", port)
        put("IsHex", isHex)
        put("Frames", JSONArray(frames))
        put("Count", count)
        put("DelayMs", delayMs)
    }

    companion object {
        fun fromJson(o: JSONObject): MxBtnConf {
            val frames = mutableListOf<String>()
            // A missing Frames array gives an empty frame list.
            val arr = o.optJSONArray("Frames") ?: JSONArray()
            for (i in 0 until arr.length()) frames.add(arr.optString(i, ""))
            // Missing fields take the constructor defaults. Count is raised to at least 1 and
            // DelayMs to at least 0, so a stored Count of 0 loads as 1 and DelayMs of -50 loads as
            // 0.
            return MxBtnConf(
                name = o.optString("Name", ""),
                commType = o.optInt("CommType", 2),
                ip = o.optString("Ip", ""),
                port = o.optInt("Port", 5000),
                isHex = o.optBoolean("IsHex", false),
                frames = frames,
                count = o.optInt("Count", 1).coerceAtLeast(1),
                delayMs = o.optInt("DelayMs", 200).coerceAtLeast(0)
            )
        }
    }
}
