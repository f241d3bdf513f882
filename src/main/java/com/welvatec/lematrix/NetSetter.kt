/*
 * Changes a device's IP address, mask and gateway over UDP, picking the protocol by device
 * category. setNetwork sends splice devices a 26-field text netset on port 26214 by unicast and
 * multicast. Matrix devices get a JSON cmd=netset on port 8600. Other categories go straight to
 * JSON UC_NETSET on port 8627, which is also the fallback when the first two get no positive
 * reply. Each sender resends every 800 ms for up to 2500 ms and returns on the first matching
 * reply, and a successful UC_NETSET result carries an 8-character token for sendConfirm.
 */
package com.welvatec.lematrix

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.util.UUID

import org.json.JSONException
import org.json.JSONObject

/**
 * 修改设备 IP。
 *
 * 拼接           → spliceNetset(单播 + 组播 26 字段 netset, 端口 26214);
 *                 未应答回落 ipMgrNetset
 * 矩阵           → matrixNetset(UDP JSON cmd=netset, 端口 8600);
 *                 未应答回落 ipMgrNetset
 * 其他           → ipMgrNetset(UDP JSON UC_NETSET, 端口 8627)
 */
object NetSetter {

    /**
     * ok marks acceptance. viaIpMgr tells whether the UC_NETSET path produced the result, and it
     * is true even when that path fails. token is non-empty only on a UC_NETSET success.
     */
    data class Result(val ok: Boolean, val viaIpMgr: Boolean, val token: String = "", val message: String)

    fun setNetwork(
        category: DeviceCategory, ip: String, mac: String,
        newIp: String, mask: String, gw: String,
    ): Result {
        /**
         * Every protocol addresses the device by MAC, so a blank one fails before any packet is
         * sent.
         */
        if (mac.isBlank()) return Result(false, false, message = "无 MAC/唯一标识, 无法定向改 IP (先经搜索识别)")
        return when (category) {
            // 专用协议失败时回落到 UC_NETSET
            DeviceCategory.SPLICE -> {
                val r = spliceNetset(ip, mac, newIp, mask, gw)
                // Any non-ok splice result falls back, including a format error from bad MAC or
                // address fields, so the caller then sees the UC_NETSET message instead of the
                // splice one.
                if (r.ok) r else ipMgrNetset(ip, mac, newIp, mask, gw)
            }
            DeviceCategory.MATRIX -> {
                val r = matrixNetset(ip, mac, newIp, mask, gw)
                // A matrix rejection with a non-zero code also falls back, not just a missing
                // reply.
                if (r.ok) r else ipMgrNetset(ip, mac, newIp, mask, gw)
            }
            else -> ipMgrNetset(ip, mac, newIp, mask, gw)
        }
    }

    /** 向新 IP 发送 UC_NETSET_CONFIRM(带 token), 发送失败静默忽略 */
    fun sendConfirm(newIp: String, mac: String, token: String) {
        try {
            // An ephemeral socket sends one datagram and no reply is awaited.
            DatagramSocket(0).use { sock ->
                val req = JSONObject().apply {
                    put("type", "UC_NETSET_CONFIRM"); put("mac", mac); put("token", token)
                }.toString().toByteArray(Charsets.UTF_8)
                sock.send(DatagramPacket(req, req.size, InetAddress.getByName(newIp), IPMGR_PORT))
            }
        } catch (_: Exception) { /* 发送失败忽略 */ }
    }

    // ─── UDP JSON UC_NETSET → 端口 8627, 等待 UC_NETSET_ACK ───
    private fun ipMgrNetset(ip: String, mac: String, newIp: String, mask: String, gw: String): Result {
        // The first 8 hex digits of a random UUID, e.g. 3f2a9c01; a successful result hands it to
        // the caller for sendConfirm.
        val token = UUID.randomUUID().toString().replace("-", "").take(8)  // 8 hex
        return try {
            // The 400 ms receive timeout lets the loop keep checking the resend interval and the
            // deadline. With 2500 ms in total and 800 ms between sends, the request goes out up to
            // four times, at about 0, 800, 1600 and 2400 ms.
            val sock = DatagramSocket(0).apply { soTimeout = 400 }
            try {
                val req = JSONObject().apply {
                    put("type", "UC_NETSET"); put("mac", mac); put("token", token)
                    put("ip", newIp); put("mask", mask); put("gw", gw)
                }.toString().toByteArray(Charsets.UTF_8)
                val deadline = System.currentTimeMillis() + 2500
                var lastSend = 0L
                while (System.currentTimeMillis() < deadline) {
                    if (System.currentTimeMillis() - lastSend >= 800) {
                        // The host is resolved on every send. A resolution or send error leaves
                        // the loop and is reported by the outer catch.
                        sock.send(DatagramPacket(req, req.size, InetAddress.getByName(ip), IPMGR_PORT)); lastSend = System.currentTimeMillis()
                    }
                    try {
                        val buf = ByteArray(2048); val pkt = DatagramPacket(buf, buf.size)
                        sock.receive(pkt)
                        // Packets that are not JSON are skipped by the JSONException catch below
                        // and do not end the wait.
                        val obj = JSONObject(String(pkt.data, pkt.offset, pkt.length, Charsets.UTF_8))
                        if (obj.optString("type") != "UC_NETSET_ACK") continue
                        // MAC is compared ignoring case, so aa:bb matches AA:BB; acks for other
                        // devices are ignored.
                        if (!obj.optString("mac").equals(mac, true)) continue
                        // A missing code reads as -1 and so counts as a rejection.
                        val code = obj.optInt("code", -1)
                        return if (code == 0) Result(true, true, token, "UC_NETSET 受理 (token=$token)")
                               else Result(false, true, message = "UC_NETSET 拒绝 code=$code")
                    } catch (_: SocketTimeoutException) {} catch (_: JSONException) {}
                }
                Result(false, true, message = "UC_NETSET 无应答 (固件未接入 UC_IPMGR?)")
            } finally { sock.close() }
        } catch (e: Exception) { Result(false, true, message = "UC_NETSET 异常: ${e.message}") }
    }

    // ─── 拼接 netset: 单播 + 组播 <26 字段> ───
    private const val SPLICE_PORT = 26214                     // 拼接 netset 收发端口
    /**
     * The lematrix.broadcast system property overrides the group address.
     */
    private val SPLICE_GROUP = System.getProperty("lematrix.broadcast") ?: "239.114.114.116"        // 拼接组播组
    internal const val IPMGR_PORT = 8627                      // UC_NETSET 端口
    internal const val MATRIX_PORT = 8600                     // 矩阵 netset 端口

    /** 点分十进制 → 各段转 int 再转字符串(去前导零) */
    private fun parseDottedDecimal(s: String): List<String> {
        // IP/MASK/GW: 取每段 int → tostring (去前导零)
        return s.split(".").mapNotNull { it.toIntOrNull()?.toString() }
    }

    /** MAC(":" 或 "-" 分隔)各段 hex → 十进制; 段数不为 6 时返回空表 */
    private fun parseMac(m: String): List<String> {
        // Both separators are normalised to '-', so mixed forms split the same way.
        val parts = m.replace(':', '-').split('-')
        if (parts.size != 6) return emptyList()
        // Each group is hex turned to decimal, e.g. "AA-0B" gives "170", "11". A group that is not
        // hex is dropped, so the caller's count check fails.
        return parts.mapNotNull { it.toIntOrNull(16)?.toString() }
    }

    private fun spliceNetset(ip: String, mac: String, newIp: String, mask: String, gw: String): Result {
        val om = parseMac(mac)
        val ip4 = parseDottedDecimal(newIp)
        val mask4 = parseDottedDecimal(mask)
        val gw4 = parseDottedDecimal(gw)
        // The parse helpers drop bad parts instead of throwing, so malformed input is caught here
        // by the length checks.
        if (om.size != 6 || ip4.size != 4 || mask4.size != 4 || gw4.size != 4)
            return Result(false, false, message = "netset 字段格式错误 (MAC/IP/掩码/网关)")
        // 26 字段: netset, MAC×6, 新 IP×4, MAC×6, 掩码×4, 网关×4, 5000
        val fields = listOf("netset") + om + ip4 + om + mask4 + gw4 + listOf("5000")
        if (fields.size != 26) return Result(false, false, message = "netset 字段数 ${fields.size} != 26")
        // The fields are comma-joined inside angle brackets, e.g. <netset,170,11,...,5000>.
        val packet = ("<" + fields.joinToString(",") + ">").toByteArray(Charsets.UTF_8)
        return try {
            // 绑定 26214(允许地址复用), 同时单播到设备 IP 并发往组播组;
            // 收到含 "IP:" 的应答即视为成功
            val rx = MulticastSocket(null).apply {
                // MulticastSocket(null) starts unbound, so reuseAddress can be set before bind.
                // The fixed port 26214 is both the source port and the listening port.
                reuseAddress = true; bind(InetSocketAddress(SPLICE_PORT)); soTimeout = 200
            }
            try {
                // The socket joins the group on each usable interface so that datagrams sent to
                // the group can arrive on whichever interface carries them.
                joinAllInterfaces(rx)
                val deadline = System.currentTimeMillis() + 2500
                var lastSend = 0L
                while (System.currentTimeMillis() < deadline) {
                    val now = System.currentTimeMillis()
                    if (now - lastSend >= 800) {
                        rx.send(DatagramPacket(packet, packet.size, InetAddress.getByName(ip), SPLICE_PORT))  // 单播
                        rx.send(DatagramPacket(packet, packet.size, InetAddress.getByName(SPLICE_GROUP), SPLICE_PORT))  // 组播
                        lastSend = now
                    }
                    try {
                        val buf = ByteArray(2048); val pkt = DatagramPacket(buf, buf.size)
                        rx.receive(pkt)
                        val data = String(pkt.data, pkt.offset, pkt.length, Charsets.UTF_8)
                        // Any datagram containing "IP:" counts as success, whatever its sender.
                        // All other datagrams are ignored and the wait continues.
                        if (data.contains("IP:")) return Result(true, false, message = "netset 应答确认 (拼接)")
                    } catch (_: SocketTimeoutException) {}
                }
                Result(false, false, message = "netset 无应答 (拼接)")
            } finally {
                // Close errors are swallowed so they cannot replace the result returned from the
                // try block.
                try { rx.close() } catch (_: Exception) {}
            }
        } catch (e: Exception) { Result(false, false, message = "netset 异常: ${e.message}") }
    }

    /** 把 MulticastSocket 在所有已启用、非回环、且有非虚拟 IPv4 地址的接口上加入组播组;
     *  单个接口失败忽略 */
    private fun joinAllInterfaces(sock: MulticastSocket) {
        try {
            val group = InetAddress.getByName(SPLICE_GROUP)
            NetworkInterface.getNetworkInterfaces()?.asSequence()?.forEach { nif ->
                try {
                    if (!nif.isUp || nif.isLoopback) return@forEach
                    val hasV4 = nif.inetAddresses.asSequence().any {
                        // An interface counts only if it has an IPv4 address that
                        // ServerDiscovery.isVirtualIpHeuristic does not flag.
                        it is Inet4Address && !ServerDiscovery.isVirtualIpHeuristic(it.hostAddress ?: "")
                    }
                    if (hasV4) sock.joinGroup(InetSocketAddress(group, SPLICE_PORT), nif)
                } catch (_: Exception) {}
            }
        } catch (_: Exception) {}
    }

    // ─── 矩阵 netset: UDP JSON cmd=netset → 端口 8600 ──────
    // 接收: {"cmd":"netset_ack","code":0,...} 表示受理
    private fun matrixNetset(ip: String, mac: String, newIp: String, mask: String, gw: String): Result {
        return try {
            // Same timing as ipMgrNetset: a 400 ms receive timeout, a resend every 800 ms, and
            // 2500 ms overall.
            val sock = DatagramSocket(0).apply { soTimeout = 400 }
            try {
                val req = JSONObject().apply {
                    put("cmd", "netset"); put("mac", mac)
                    put("ip", newIp); put("mask", mask); put("gw", gw)
                }.toString().toByteArray(Charsets.UTF_8)
                val deadline = System.currentTimeMillis() + 2500
                var lastSend = 0L
                while (System.currentTimeMillis() < deadline) {
                    if (System.currentTimeMillis() - lastSend >= 800) {
                        sock.send(DatagramPacket(req, req.size, InetAddress.getByName(ip), MATRIX_PORT))
                        lastSend = System.currentTimeMillis()
                    }
                    try {
                        val buf = ByteArray(2048); val pkt = DatagramPacket(buf, buf.size)
                        sock.receive(pkt)
                        val obj = JSONObject(String(pkt.data, pkt.offset, pkt.length, Charsets.UTF_8))
                        // Unlike UC_NETSET, the ack is not matched by MAC, so the first netset_ack
                        // from any sender decides the result.
                        if (obj.optString("cmd") != "netset_ack") continue
                        // A missing code defaults to 0, so an ack without one counts as accepted.
                        val code = obj.optInt("code", 0)
                        return if (code == 0) Result(true, false, message = "UDP netset 受理 (矩阵)")
                               else Result(false, false, message = "netset_ack code=$code (矩阵)")
                    } catch (_: SocketTimeoutException) {} catch (_: JSONException) {}
                }
                // No reply gives ok=false, which makes setNetwork fall back to UC_NETSET.
                Result(false, false, message = "netset 无应答 (矩阵)")
            } finally { sock.close() }
        } catch (e: Exception) { Result(false, false, message = "netset 异常: ${e.message}") }
    }
}
