/*
 * Finds devices on the local network over UDP within a 2500 ms window, either by sweeping the
 * whole LAN (start/stop) or by probing one address (probeHost). start() opens an ephemeral socket
 * for the JSON search and a second socket bound to local port 50081 for SEARCHMX, then runs
 * runLoop on a worker thread that resends requests, receives replies and delivers results. JSON
 * devinfo and netinfo replies are merged per MAC and emitted once both parts have arrived or once
 * the entry is 400 ms old. Replies starting with <instatus become a fixed 7200H server keyed by
 * source IP. Results are deduplicated through the found set and posted to the main thread, and a
 * session counter held under lock lets a superseded worker exit without calling onFinished.
 */
package com.welvatec.lematrix

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * 局域网设备发现（UDP）。
 *
 * 矩阵设备回 devinfo / netinfo 两段 JSON，这里按 MAC 合并后只回调一次；
 * 旧品（MXA）走 SEARCHMX 协议：从本地 50081 发往 50080，并在 50081 收回复。
 *
 * 设计：单一后台线程模型。
 *  - start()  在调用线程同步创建好 Socket，然后起一个工作线程跑轮询循环；
 *  - stop()   幂等地关闭当前 socket，不 join 工作线程；
 *  - 发现/结束回调统一 post 回主线程，listener 可在回调里直接操作 UI。
 */
class ServerDiscovery(context: Context) {

    /**
     * Every Server built in this class passes an empty ips list.
     */
    data class IpEntry(val ip: String, val virtual: Boolean)

    /**
     * All servers built here use port 80; uid is the MAC for JSON replies and udpmx:<source ip>
     * for <instatus replies, and deliver uses it as the dedup key.
     */
    data class Server(
        val name: String,
        val ip: String,                        // 主显示 IP
        val port: Int,
        val category: DeviceCategory = DeviceCategory.UNKNOWN,
        /** 产品型号（矩阵为 type；无则空） */
        val model: String = "",
        /** 全部来源 IP（含虚拟，UI 层再过滤标灰） */
        val ips: List<IpEntry> = emptyList(),
        /** 唯一标识。矩阵=MAC（去重主键）；为空时去重用 ip:port */
        val uid: String = "",
        /** 设备固件/软件版本（矩阵 ver；无则空） */
        val version: String = ""
    )

    /**
     * Both callbacks are posted to the main looper. onFinished fires at the end of a session that
     * was not superseded or stopped, and also when the search socket cannot be created.
     */
    interface Listener {
        fun onServerFound(server: Server)
        fun onFinished()
    }

    /**
     * Read when each posted callback runs, not when it is posted, so replacing or clearing it
     * affects events that are already queued.
     */
    var listener: Listener? = null

    private val appContext: Context = context.applicationContext
    private val main: Handler = Handler(Looper.getMainLooper())
    /**
     * Guards running, socket and session; isCurrent and finish compare the worker's sid against
     * session under it.
     */
    private val lock = Any()

    // —— socket / running / session 在 synchronized(lock) 内读写 ——
    private var socket: DatagramSocket? = null
    /** 独立端口 50081：向矩阵旧品（MXA）的 50080 发 SEARCHMX，并在此收回复。 */
    private var mxSock: DatagramSocket? = null
    /**
     * Held from start until stop or finish; probeHost uses its own separate lock instead.
     */
    private var multicastLock: WifiManager.MulticastLock? = null
    /**
     * Volatile, but every read and write shown also happens under lock.
     */
    @Volatile private var running = false

    /** 本次会话已上报的设备键（去重用） */
    private val found: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** 当前会话由 start() +1，区分陈旧 finish 事件。仅在 lock 内读写。 */
    private var session = 0

    val isRunning: Boolean get() = synchronized(lock) { running }

    fun start() {
        val sid: Int
        synchronized(lock) {
            // Closing the old sockets and clearing running makes the old worker's receive throw
            // and its isCurrent fail; bumping session keeps the old sid stale even after running
            // is set again.
            stopWorkerLocked()
            sid = ++session
        }
        // Replaces any previous multicast lock, so calling start twice does not hold two locks.
        acquireMulticastLock()
        // Port 0 picks an ephemeral port; the 200 ms timeout makes receive return regularly so the
        // loop can recheck isCurrent and the deadline.
        val sock = try {
            DatagramSocket(0).apply {
                broadcast = true
                soTimeout = 200
            }
        } catch (_: Exception) {
            // On failure the listener only gets onFinished; running stays false and the new
            // session number is already consumed.
            main.post { listener?.onFinished() }
            return
        }
        synchronized(lock) { socket = sock; running = true }
        // Cleared per session, so devices reported in an earlier run are reported again.
        found.clear()
        matrixPending.clear()

        // 旧版 Matrix 设备只监听 50080 接收，由我们从独立端口 50081 发、从 50081 收。
        try {
            // The socket is created unbound so that SO_REUSEADDR can be set, because it only takes
            // effect before bind.
            val ms = DatagramSocket(null)
            ms.reuseAddress = true
            ms.bind(InetSocketAddress(MX_LOCAL_PORT))
            ms.broadcast = true
            ms.soTimeout = 200
            mxSock = ms
            Log.i("MXSearch", "50081 bind OK")
        } catch (e: Exception) {
            // A failed bind is not fatal: runLoop and sendRequests skip SEARCHMX whenever mxSock
            // is null.
            Log.i("MXSearch", "50081 bind FAIL: ${e.message}")
        }

        // 主动发现：发送 + 接收都在工作线程，避免阻塞操作出现在主线程。
        Thread({ runLoop(sid, sock) }, "mx-discovery").start()
    }

    /**
     * Because running is cleared, the worker's finish sees the session as stale, so no onFinished
     * is posted after an explicit stop.
     */
    fun stop() {
        // 幂等，不 join：发现线程在自身检查点因 running=false/会话轮换而自然退出，
        // 其 finish() 发现会话已过期就不会再回调。这里直接释放 multicast。
        synchronized(lock) { stopWorkerLocked() }
        releaseMulticastLock()
    }

    /**
     * Blocks the caller for up to WINDOW_MS and returns the first server whose reply comes from
     * ip, or null if the bind fails, the socket errors or nothing usable arrives in time.
     */
    fun probeHost(ip: String): Server? {
        val probeLock = createAndAcquireMulticastLock()
        try {
            val sock = try {
                DatagramSocket(null).apply {
                    reuseAddress = true
                    bind(InetSocketAddress(MX_LOCAL_PORT))
                    broadcast = true
                    soTimeout = 200
                }
            } catch (_: Exception) {
                return null
            }
            try {
                var hit: Server? = null
                val merge = HashMap<String, MatrixMerge>()
                // Keeps only the first emitted server; later ones are ignored, and the loop stops
                // once hit is set.
                val emit: (Server) -> Unit = { srv ->
                    if (hit == null) {
                        hit = srv
                    }
                }
                val deadline = System.currentTimeMillis() + WINDOW_MS
                var lastSend = 0L

                while (hit == null && System.currentTimeMillis() < deadline) {
                    val now = System.currentTimeMillis()

                    // lastSend starts at 0, so the first pass sends at once; after that requests
                    // are resent every 800 ms.
                    if (now - lastSend >= RESEND_MS) {
                        sendProbeRequests(sock, ip)
                        lastSend = now
                    }

                    try {
                        val buf = ByteArray(RECV_BUF)
                        val pkt = DatagramPacket(buf, buf.size)
                        sock.receive(pkt)
                        val from = pkt.address?.hostAddress
                        // Compares the source address string exactly with ip. Both parsers then
                        // run: a SEARCHMX reply fails JSON parsing, and a JSON reply fails the
                        // <instatus check.
                        if (from == ip) {
                            handlePacket(pkt, merge, emit)
                            handleMxProbeReply(pkt, emit)
                        }
                    } catch (_: SocketTimeoutException) {
                        // 正常超时，继续轮询。
                    } catch (_: Exception) {
                        // Any error other than a timeout ends the probe early.
                        break
                    }

                    if (hit == null) {
                        // A MAC that has only sent one of devinfo or netinfo is emitted here once
                        // its entry is 400 ms old.
                        flushMatrixPending(merge, emit)
                    }
                }

                if (hit == null) {
                    // Only entries at least MATRIX_MERGE_MS old are emitted; younger ones are
                    // discarded together with the local map.
                    flushMatrixPending(merge, emit)
                }

                return hit
            } finally {
                sock.close()
            }
        } finally {
            if (probeLock != null) {
                try {
                    if (probeLock.isHeld) probeLock.release()
                } catch (_: Exception) {}
            }
        }
    }

    /**
     * Sends the JSON search to port 8600 and SEARCHMX to port 50080 of ip, both from the socket
     * bound to 50081. Each send has its own try, so a failure in one does not skip the other.
     */
    private fun sendProbeRequests(sock: DatagramSocket, ip: String) {
        try {
            val data = MATRIX_REQUEST.toByteArray()
            sock.send(DatagramPacket(data, data.size, InetAddress.getByName(ip), MATRIX_PORT))
        } catch (_: Exception) {
        }
        try {
            val data = MX_REQUEST.toByteArray()
            sock.send(DatagramPacket(data, data.size, InetAddress.getByName(ip), MX_PORT))
        } catch (_: Exception) {
        }
    }

    /**
     * Needs at least 12 bytes and reads the text from byte 8 onward. Unlike handleMxReply, it does
     * not consult found, so deduplication is left to probeHost's emit.
     */
    private fun handleMxProbeReply(pkt: DatagramPacket, emit: (Server) -> Unit) {
        val srcIp = pkt.address?.hostAddress ?: return
        val d = pkt.data

        if (pkt.length < 12) return
        val payload = String(d, 8, pkt.length - 8)
        if (!payload.startsWith("<instatus")) return

        emit(
            Server(
                name = "7200H",
                ip = srcIp,
                port = 80,
                category = DeviceCategory.MATRIX,
                model = "7200H-UDP",
                ips = emptyList(),
                uid = "udpmx:$srcIp"
            )
        )
    }

    /** 调用方持有 lock；关掉旧 worker，使其发现过期并退出 */
    private fun stopWorkerLocked() {
        // mxSock is closed before the running check, so it is released even when no session is
        // active.
        try {
            mxSock?.close()
        } catch (_: Exception) {}
        mxSock = null
        if (!running) return
        running = false
        try {
            socket?.close()
        } catch (_: Exception) {}
        socket = null
    }

    /**
     * One pass resends every 800 ms, waits up to 200 ms on sock, flushes due merges, broadcasts
     * SEARCHMX every 400 ms and waits up to 200 ms on mxSock, so a single pass can take about 400
     * ms.
     */
    private fun runLoop(sid: Int, sock: DatagramSocket) {
        var lastSend = 0L
        val deadline = System.currentTimeMillis() + WINDOW_MS
        // Reusing one buffer works because handlePacket copies the bytes into a String before the
        // next receive.
        val buf = ByteArray(RECV_BUF)

        var lastMxSend = 0L
        try {
            while (isCurrent(sid) && System.currentTimeMillis() < deadline) {
                val now = System.currentTimeMillis()

                // 定时重发发现请求：服务端未必一次就响应，窗口内多发几次提高命中率
                if (now - lastSend >= RESEND_MS) {
                    sendRequests(sock)
                    lastSend = now
                }

                // 接收 UDP（JSON）
                try {
                    val pkt = DatagramPacket(buf, buf.size)
                    sock.receive(pkt)
                    handlePacket(pkt)
                } catch (_: SocketTimeoutException) {
                    // 正常超时，继续本轮
                } catch (_: Exception) {
                    // Closing sock from stopWorkerLocked makes receive throw here, which ends the
                    // loop.
                    break
                }

                flushMatrixPending()

                // 矩阵 MX：从 50081 广播 SEARCHMX，并在 50081 收回复。
                val mxNow = System.currentTimeMillis()
                // An extra SEARCHMX broadcast on top of the one in sendRequests, so old devices
                // are polled twice as often.
                if (mxNow - lastMxSend >= 400) {
                    lastMxSend = mxNow
                    try {
                        val ms = mxSock
                        if (ms != null && !ms.isClosed) {
                            val d = MX_REQUEST.toByteArray()
                            ms.send(DatagramPacket(d, d.size, InetAddress.getByName(BROADCAST_IP), MX_PORT))
                        }
                    } catch (_: Exception) {}
                }
                try {
                    // Re-read on every pass because stop or finish may close mxSock and set it to
                    // null. Timeouts and other errors are swallowed so the JSON loop keeps
                    // running.
                    val ms = mxSock
                    if (ms != null && !ms.isClosed) {
                        val b2 = ByteArray(RECV_BUF)
                        val p2 = DatagramPacket(b2, b2.size)
                        ms.receive(p2)
                        val from = p2.address?.hostAddress ?: "?"
                        // Logs at most the first 40 bytes of each reply.
                        Log.i("MXSearch", "rx ${p2.length}B from $from: ${String(p2.data, 0, minOf(p2.length, 40))}")
                        handleMxReply(p2)
                    }
                } catch (_: Exception) {}
            }
        } finally {
            try {
                sock.close()
            } catch (_: Exception) {}
            // finish runs even after a break or exception, but it only notifies the listener if
            // this sid is still the current running session.
            finish(sid)
        }
    }

    /** 解析 MXA 响应（运行于工作线程）：以 <instatus 开头的回复记为一台矩阵设备 */
    private fun handleMxReply(pkt: DatagramPacket) {
        val srcIp = pkt.address?.hostAddress ?: return
        val d = pkt.data
        if (pkt.length < 12) return
        val devIp = "${d[4].toInt() and 0xff}.${d[5].toInt() and 0xff}." +
                    "${d[6].toInt() and 0xff}.${d[7].toInt() and 0xff}"
        val payload = String(d, 8, pkt.length - 8)
        if (!payload.startsWith("<instatus")) return
        val key = "udpmx:$srcIp"
        // 与 JSON 发现共用 found 表去重。
        // 用数据源 IP 当显示地址，为空时才用包头里的 devIp。
        if (!found.add(key)) return
        val shown = srcIp.ifBlank { devIp }
        main.post {
            listener?.onServerFound(
                Server("7200H", shown, 80, DeviceCategory.MATRIX, "7200H-UDP",
                    ips = emptyList(), uid = key))
        }
    }

    /**
     * Errors are swallowed, so one failed target does not stop the sends that follow.
     */
    private fun sendTo(sock: DatagramSocket, payload: String, target: String, port: Int) {
        try {
            val data = payload.toByteArray()
            sock.send(DatagramPacket(data, data.size, InetAddress.getByName(target), port))
        } catch (_: Exception) {}
    }

    private fun sendRequests(sock: DatagramSocket) {
        try {
            // Matrix：组播 + 全局广播(255.255.255.255)。
            sendTo(sock, MATRIX_REQUEST, MATRIX_GROUP, MATRIX_PORT)
            sendTo(sock, MATRIX_REQUEST, BROADCAST_IP, MATRIX_PORT)
            // 矩阵旧品(MXA)：SEARCHMX，从 50081 发出。
            val ms = mxSock
            if (ms != null && !ms.isClosed) {
                val d = MX_REQUEST.toByteArray()
                ms.send(DatagramPacket(d, d.size, InetAddress.getByName(BROADCAST_IP), MX_PORT))
                // 同时对所有活跃 LAN 接口的 /24 广播一次。
                try {
                    val targets = mutableSetOf<String>()
                    val nifs = NetworkInterface.getNetworkInterfaces() ?: return
                    for (nif in nifs) {
                        if (!nif.isUp || nif.isLoopback) continue
                        for (ia in nif.interfaceAddresses) {
                            val a = ia.address?.hostAddress ?: continue
                            val p = a.split(".")
                            if (p.size != 4 || isVirtualIpHeuristic(a)) continue
                            targets += "${p[0]}.${p[1]}.${p[2]}.255"
                        }
                    }
                    for (t in targets) {
                        ms.send(DatagramPacket(d, d.size, InetAddress.getByName(t), MX_PORT))
                    }
                } catch (_: Exception) {}
            }
        } catch (_: Exception) {
            // 发送失败（socket 已关闭或网络不可达）时跳过本轮
        }
    }

    private fun handlePacket(pkt: DatagramPacket) {
        // The worker path uses the shared matrixPending map and deliver; probeHost passes its own
        // map and emit.
        handlePacket(pkt, matrixPending) { deliver(it) }
    }

    private fun handlePacket(pkt: DatagramPacket, mergeMap: MutableMap<String, MatrixMerge>, emit: (Server) -> Unit) {
        // Text that is not JSON, or a cmd other than devinfo or netinfo, is silently ignored.
        val text = String(pkt.data, pkt.offset, pkt.length)
        val obj = try {
            JSONObject(text)
        } catch (_: Exception) {
            return
        }
        if (obj.optString("cmd") == "devinfo") {
            handleMatrixDevinfo(obj, pkt, mergeMap, emit)
        } else if (obj.optString("cmd") == "netinfo") {
            handleMatrixNetinfo(obj, pkt, mergeMap, emit)
        }
    }

    /** 去重后把设备 post 给 listener；返回 true 表示新发现。 */
    private fun deliver(s: Server): Boolean {
        // 去重：有 uid 用 uid（矩阵为 MAC），否则用 ip:port
        val key = if (s.uid.isNotBlank()) s.uid else "${s.ip}:${s.port}"
        if (!found.add(key)) return false
        main.post { listener?.onServerFound(s) }
        return true
    }

    /**
     * srcIp comes only from the first packet seen for a MAC; later packets do not change it.
     */
    private fun mergeOf(mac: String, srcIp: String?, mergeMap: MutableMap<String, MatrixMerge>): MatrixMerge =
        mergeMap.getOrPut(mac) { MatrixMerge().apply { this.srcIp = srcIp } }

    // ---- Matrix JSON 合并（每 MAC 待发，凑齐则提升为回调）------------------
    //
    // 矩阵设备会回两段 JSON：devinfo（name/type/ver/mac）与 netinfo（ip）。
    // 两者分包到达，因此按 MAC 聚合；netinfo.ip 是主显示 IP，不可用时用来源 IP。
    private class MatrixMerge {
        var name: String? = null
        var type: String? = null
        var ver: String? = null
        var netIp: String? = null
        var srcIp: String? = null
        /**
         * The merge age is measured from the first packet for this MAC, not from the latest one.
         */
        var firstTs: Long = System.currentTimeMillis()
    }
    /**
     * Used only by the worker thread; probeHost keeps a local HashMap instead.
     */
    private val matrixPending = ConcurrentHashMap<String, MatrixMerge>()

    private fun handleMatrixDevinfo(obj: JSONObject, pkt: DatagramPacket, mergeMap: MutableMap<String, MatrixMerge>, emit: (Server) -> Unit) {
        val mac = obj.optString("mac").trim()
        if (mac.isEmpty()) return
        // optString returns "" for a missing key, so name becomes non-null even when the device
        // sends no name.
        val m = mergeOf(mac, pkt.address.hostAddress, mergeMap)
        m.name = obj.optString("name")
        m.type = obj.optString("type")
        m.ver = obj.optString("ver")
        tryEmitMatrix(mac, mergeMap, emit)
    }

    private fun handleMatrixNetinfo(obj: JSONObject, pkt: DatagramPacket, mergeMap: MutableMap<String, MatrixMerge>, emit: (Server) -> Unit) {
        val mac = obj.optString("mac").trim()
        if (mac.isEmpty()) return
        val m = mergeOf(mac, pkt.address.hostAddress, mergeMap)
        // A missing ip is stored as "", which emitMatrix rejects before falling back to srcIp.
        m.netIp = obj.optString("ip")
        tryEmitMatrix(mac, mergeMap, emit)
    }

    private fun tryEmitMatrix(mac: String, mergeMap: MutableMap<String, MatrixMerge>, emit: (Server) -> Unit) {
        val m = mergeMap[mac] ?: return
        // 信息齐了立刻提升；没齐由 MATRIX_MERGE_MS 兜底
        if (m.name == null || m.netIp == null) return
        emitMatrix(mac, m, mergeMap, emit)
    }

    private fun emitMatrix(mac: String, m: MatrixMerge, mergeMap: MutableMap<String, MatrixMerge>, emit: (Server) -> Unit) {
        mergeMap.remove(mac)
        // 选一个非虚拟的 IP 作为主显示
        val ip = m.netIp?.takeIf { it.isNotEmpty() && !isVirtualIpHeuristic(it) }
            ?: m.srcIp ?: return
        val srv = Server(
            name = m.name ?: "",
            ip = ip,
            port = 80,
            category = DeviceCategory.MATRIX,
            model = m.type ?: "",
            ips = emptyList(), // 矩阵只给一个显示 IP，不展开折叠列表
            uid = mac,
            version = m.ver ?: ""
        )
        emit(srv)
    }

    /** 合并窗口超时仍未凑齐的待发条目直接兑现 */
    private fun flushMatrixPending() {
        flushMatrixPending(matrixPending) { deliver(it) }
    }

    /**
     * For example, an entry with firstTs 1000 is due at now 1400 or later.
     */
    private fun flushMatrixPending(mergeMap: MutableMap<String, MatrixMerge>, emit: (Server) -> Unit) {
        val now = System.currentTimeMillis()
        // 先取快照：emitMatrix 会从 mergeMap 中移除条目
        val due = mergeMap.filterValues { now - it.firstTs >= MATRIX_MERGE_MS }
        for (mac in due.keys) {
            val m = mergeMap[mac] ?: continue
            emitMatrix(mac, m, mergeMap, emit)
        }
    }

    /** 发现线程调用：当前会话是否仍有效 */
    private fun isCurrent(sid: Int): Boolean =
        synchronized(lock) { running && sid == session }

    /**
     * Only the current, still-running session gets past the check; it clears the state and posts
     * onFinished. sock itself was already closed in runLoop's finally block.
     */
    private fun finish(sid: Int) {
        val stale = synchronized(lock) {
            if (sid != session || !running) return@synchronized true
            running = false; socket = null
            mxSock?.close(); mxSock = null
            false
        }
        if (stale) return
        releaseMulticastLock()
        main.post { listener?.onFinished() }
    }

    /**
     * Returns null when WifiManager is unavailable or creating or acquiring the lock throws.
     */
    private fun createAndAcquireMulticastLock(): WifiManager.MulticastLock? {
        try {
            val wm = appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            val l = wm?.createMulticastLock("lematrix-discovery")
            return l?.also { it.acquire() }
        } catch (_: Exception) { return null }
    }

    private fun acquireMulticastLock() { releaseMulticastLock(); multicastLock = createAndAcquireMulticastLock() }

    private fun releaseMulticastLock() {
        try {
            val l = multicastLock
            if (l != null && l.isHeld) l.release()
        } catch (_: Exception) {}
        multicastLock = null
    }

    companion object {
        /**
         * Can be overridden through the lematrix.broadcast system property.
         */
        private val BROADCAST_IP = System.getProperty("lematrix.broadcast") ?: "255.255.255.255"
        private const val MX_LOCAL_PORT = 50081
        private val MATRIX_GROUP = System.getProperty("lematrix.broadcast") ?: "239.255.255.250"
        private const val MATRIX_PORT = 8600
        private const val MATRIX_REQUEST = "{\"cmd\":\"search\"}"
        private const val MX_PORT = 50080
        private const val MX_REQUEST = "SEARCHMX;"
        private const val WINDOW_MS = 2500L
        private const val RESEND_MS = 800L
        private const val RECV_BUF = 4096
        private const val MATRIX_MERGE_MS = 400L

        /** 本机所有网卡的 IPv4 地址（hostAddress）；出错时返回空集合。 */
        fun localAddressSet(): Set<String> = try {
            // Keeps only Inet4Address entries and drops empty host strings.
            NetworkInterface.getNetworkInterfaces()
                .asSequence()
                .flatMap { it.inetAddresses.asSequence() }
                .filter { it is Inet4Address }
                .map { it.hostAddress ?: "" }
                .filter { it.isNotEmpty() }
                .toSet()
        } catch (_: Exception) { emptySet() }

        /** 粗筛明显虚拟地址：APIPA(169.254)、192.168.56 网段、0.x 与组播/保留段 */
        fun isVirtualIpHeuristic(ip: String): Boolean {
            val p = ip.split(".")
            if (p.size != 4) return true
            val a = p[0].toIntOrNull() ?: return true
            val b = p[1].toIntOrNull() ?: return true
            val c = p[2].toIntOrNull() ?: return true
            if (a == 169 && b == 254) return true            // APIPA
            if (a == 192 && b == 168 && c == 56) return true
            if (a == 0 || a >= 224) return true              // 0.x / 组播/保留
            return false
        }

        /** 排序权重：0=10.x/192.168.x，1=172.16~31.x，2=其它 */
        fun ipRank(ip: String): Int {
            val p = ip.split(".")
            if (p.size != 4) return 2
            val a = p[0].toIntOrNull() ?: return 2
            val b = p[1].toIntOrNull() ?: 2
            if (a == 10) return 0
            if (a == 192 && b == 168) return 0
            if (a == 172 && b in 16..31) return 1
            return 2
        }
    }
}
