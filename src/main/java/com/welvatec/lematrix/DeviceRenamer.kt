package com.welvatec.lematrix

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException

import org.json.JSONObject

/**
 * 设备改名。
 *
 * 矩阵 → UDP JSON cmd=rename(端口 8600), 等 rename_ack
 * 其他 → UDP JSON UC_RENAME(端口 8627), 等 UC_RENAME_ACK
 * port 为设备 HTTP 端口, UDP 改名不用。
 */
object DeviceRenamer {

    /** 成功时 message 为新名称 */
    data class Result(val ok: Boolean, val message: String)

    fun rename(category: DeviceCategory, ip: String, port: Int, uid: String, name: String): Result {
        if (uid.isBlank()) return Result(false, "无 MAC/唯一标识, 无法定向改名 (先经搜索识别)")
        return if (category == DeviceCategory.MATRIX) send(ip, NetSetter.MATRIX_PORT, "cmd", "rename", uid, name)
               else send(ip, NetSetter.IPMGR_PORT, "type", "UC_RENAME", uid, name)
    }

    /** 每 800 ms 重发, 2500 ms 内等同 MAC 的 ack; code 0 受理, 缺省按拒绝 */
    private fun send(ip: String, dport: Int, key: String, cmd: String, mac: String, name: String): Result {
        val ack = if (key == "cmd") "rename_ack" else "UC_RENAME_ACK"
        return try {
            DatagramSocket(0).use { sock ->
                sock.soTimeout = 400
                val req = JSONObject().apply { put(key, cmd); put("mac", mac); put("name", name) }
                    .toString().toByteArray(Charsets.UTF_8)
                val deadline = System.currentTimeMillis() + 2500
                var lastSend = 0L
                while (System.currentTimeMillis() < deadline) {
                    if (System.currentTimeMillis() - lastSend >= 800) {
                        sock.send(DatagramPacket(req, req.size, InetAddress.getByName(ip), dport)); lastSend = System.currentTimeMillis()
                    }
                    try {
                        val buf = ByteArray(2048); val pkt = DatagramPacket(buf, buf.size)
                        sock.receive(pkt)
                        val obj = JSONObject(String(pkt.data, pkt.offset, pkt.length, Charsets.UTF_8))
                        if (obj.optString(key) != ack || !obj.optString("mac").equals(mac, true)) continue
                        val code = obj.optInt("code", -1)
                        return if (code == 0) Result(true, name) else Result(false, "$cmd 拒绝 code=$code")
                    } catch (_: SocketTimeoutException) {}
                }
                Result(false, "$cmd 无应答")
            }
        } catch (e: Exception) { Result(false, "$cmd 异常: ${e.message}") }
    }
}
