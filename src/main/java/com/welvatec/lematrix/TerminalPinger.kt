/*
 * Tracks whether each monitored terminal is reachable by probing it over HTTP. setTargets updates
 * a map of Target records keyed by "ip:port". start launches one worker thread that wakes every
 * 500 ms, takes the targets that are due, probes them one after another, and updates each one's
 * fail count, online flag and next due time. When a target's online flag changes, the listener is
 * called on the main looper. The map is locked only while setTargets runs and while the worker
 * copies it, so a slow probe never holds the lock.
 */
package com.welvatec.lematrix

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL

/**
 * 终端在线/离线探测器。
 *
 * 按 target 做轻量 HTTP 探测：
 * - 播放端（PLAYER）：GET http://host:port/api/health；
 * - 其它：GET http://host:port/。
 * 返回 200..499 的状态码视为可达；任何连接异常/超时=不通。
 * 连续 [OFFLINE_AFTER_FAILS] 次不通才判离线，状态变化时在主线程回调。
 *
 * 节奏：活动终端每 [ACTIVE_INTERVAL_MS]、其余每 [BACKGROUND_INTERVAL_MS]。
 * 到期的 target 在单个工作线程里依次探测。
 */
class TerminalPinger(context: Context) {

    companion object {
        private const val ACTIVE_INTERVAL_MS = 5_000L
        private const val BACKGROUND_INTERVAL_MS = 20_000L
        private const val PROBE_TIMEOUT_MS = 2_500
        /**
         * With 2, a single failure keeps the last reported state. Only the second failure in a row
         * reports offline.
         */
        private const val OFFLINE_AFTER_FAILS = 2
    }

    fun interface Listener { fun onOnlineChanged(key: String, online: Boolean) }

    var listener: Listener? = null

    private val appContext = context.applicationContext
    private val main = Handler(Looper.getMainLooper())

    private class Target(@Volatile var terminal: TerminalInfo) {
        @Volatile var fails = 0
        @Volatile var nextDue = 0L
        @Volatile var online = false
        @Volatile var probing = false
    }

    private val targets = LinkedHashMap<String, Target>()
    @Volatile private var activeKey: String? = null
    @Volatile private var running = false
    private var worker: Thread? = null

    /** 传输是否可达。未知/未测返回 false。 */
    fun isOnline(key: String): Boolean = targets[key]?.online ?: false

    /** 标记当前活动终端，并让其立即到期以尽快探测。 */
    fun setActiveKey(key: String?) {
        activeKey = key
        // Setting 0 makes the target due on the worker's next pass, within about 500 ms. Nothing
        // happens if the key is null or not monitored.
        targets[key]?.nextDue = 0L
    }

    /** 更新监控集合。保留仍存在 target 的探测状态。 */
    fun setTargets(terminals: List<TerminalInfo>) = synchronized(targets) {
        val keys = terminals.map { it.key }.toSet()
        // Any target missing from the new list is dropped, together with its probe state.
        targets.keys.retainAll(keys)
        terminals.forEach { t ->
            val old = targets[t.key]
            if (old != null) {
                // 仅更新 terminal 信息，保留状态
                old.terminal = t
            } else {
                // A new target starts offline with no failures and is probed on the next pass.
                targets[t.key] = Target(t).apply { nextDue = System.currentTimeMillis() }
            }
        }
    }

    fun start() {
        if (running) return
        running = true
        worker = Thread(Runnable {
            while (running) {
                // Interrupting the thread in stop() ends the worker here.
                try { Thread.sleep(500) } catch (_: InterruptedException) { return@Runnable }
                val due = synchronized(targets) {
                    // The copy lets probing run outside the lock.
                    targets.values.filter { !it.probing && it.nextDue <= System.currentTimeMillis() }
                }
                for (t in due) {
                    if (!running) break
                    t.probing = true
                    val ok = probe(t.terminal)
                    t.probing = false
                    val reported: Boolean
                    if (ok) {
                        t.fails = 0
                        reported = true
                    } else {
                        t.fails += 1
                        // Example: an online target fails once, so fails is 1, which is below 2,
                        // and it stays online. It fails again, so fails is 2 and it goes offline.
                        // Any success resets fails to 0.
                        reported = if (t.fails < OFFLINE_AFTER_FAILS) t.online else false
                    }
                    val changed = reported != t.online
                    t.online = reported
                    t.nextDue = System.currentTimeMillis() +
                        if (t.terminal.key == activeKey) ACTIVE_INTERVAL_MS else BACKGROUND_INTERVAL_MS
                    if (changed) {
                        val key = t.terminal.key
                        // The listener reads isOnline when the posted task runs, not the value
                        // computed here.
                        main.post { listener?.onOnlineChanged(key, isOnline(key)) }
                    }
                }
            }
        }, "uc-pinger").also { it.start() }
    }

    fun stop() {
        running = false
        worker?.interrupt()
        worker = null
    }

    private fun probe(t: TerminalInfo): Boolean {
        return try {
            val base = "http://${t.ip}" + if (t.port == 80) "" else ":${t.port}"
            val url = URL(base + (if (t.category == DeviceCategory.PLAYER) "/api/health" else "/"))
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = PROBE_TIMEOUT_MS
            conn.readTimeout = PROBE_TIMEOUT_MS
            // Reading responseCode sends the request. A timeout or connection error throws, and
            // the probe returns false.
            val code = conn.responseCode
            conn.disconnect()
            // 2xx/3xx/4xx 都算服务就绪；5xx 视为未就绪
            code in 200..499
        } catch (_: Exception) {
            false
        }
    }
}
