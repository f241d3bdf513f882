package com.welvatec.lematrix

/**
 * 一台 LED 终端/播放端的信息。
 *
 * - name：显示名；
 * - ip/port：目标地址与端口；
 * - category/uid/version/model：可选的设备信息，缺省为 UNKNOWN / 空串。
 */
data class TerminalInfo(
    val name: String,
    val ip: String,
    val port: Int,
    val category: DeviceCategory = DeviceCategory.UNKNOWN,
    val uid: String = "",
    val version: String = "",
    val model: String = ""
) {
    /** 稳定键："ip:port"。 */
    val key: String get() = "$ip:$port"

    /** 界面展示用："名称 (ip)"，名称缺失或与 ip 相同时退化为 key。 */
    val display: String
        get() = if (name.isBlank() || name == ip) key else "$name ($ip)"

    /** 列表标题：名称，为空白时退化为 key。 */
    val title: String get() = name.ifBlank { key }
}
