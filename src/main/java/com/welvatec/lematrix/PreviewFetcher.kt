/*
 * Polls one JPEG snapshot at a time from each online terminal and delivers the downsampled bitmaps
 * to a listener on the main thread. setTargets and updateOnline update bookkeeping maps that all
 * share the lock on targets. start launches a worker thread that, once a second, picks the
 * terminals whose due time has passed, marks them with Long.MAX_VALUE and starts a separate thread
 * for each fetch. When a fetch ends, scheduleNext sets that terminal's next due time, applying the
 * failure backoff. stop bumps the generation, so the running worker and any picks it has not yet
 * launched stand down.
 */
package com.welvatec.lematrix

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger

/**
 * App 内预览抓取器：对 online 终端按各自的 due 时间轮询抓取单帧
 * （`http://<ip>:<port>/stream/jpeg?window=win1`）并降采样解码后回调。
 *
 * 调度语义：每个终端一个 due 时间（新 key 按顺序 stagger 错峰）；到点抓一帧、解码、随后安排下一次；
 * 并发上限 [MAX_CONCURRENT]，[TARGET_INTERVAL_MS] 为轮询基准间隔。
 *
 * 退避细节（只作用于 due）：
 *  - 404 视为无快照接口，本会话内跳过该终端；503 延时后重试一次。
 *  - 连续 [FAIL_THRESHOLD] 次失败 → 指数退避（15s→30s→60s 封顶），任一成功即复原。
 */
class PreviewFetcher {

    companion object {
        private const val TAG = "PreviewFetcher"
        // 轮询基准间隔，也是首次退避值
        private const val TARGET_INTERVAL_MS = 15_000L
        private const val TICK_MS = 1_000L                  // worker 轮询间隔（到点扫描粒度）
        private const val START_STAGGER_MS = 1_200L         // 新 key 首次 due 错峰间隔
        private const val RETRY_503_DELAY_MS = 1_200L
        private const val FAIL_THRESHOLD = 3                // 连续失败 N 次入退避
        private const val MAX_INTERVAL_MS = 60_000L         // 退避封顶
        private const val TARGET_W = 640                    // inJustDecodeBounds 粗算 inSampleSize 的目标宽
        private const val MAX_CONCURRENT = 6                // 同时在途抓取上限
        private const val FETCH_TIMEOUT_MS = 3_000          // 单次抓图连接/读取超时
    }

    /** key -> 该终端条目。 */
    private val targets = LinkedHashMap<String, TerminalInfo>()
    /** key -> 是否 online；非 online 的终端不进调度。 */
    private val onlineByKey = HashMap<String, Boolean>()
    /** 已知无可用快照（后端 404）的终端 key —— 本会话内不再排进 due。 */
    private val noSnapshot = HashSet<String>()
    /** 每个终端的下次抓图时刻（System.currentTimeMillis）。 */
    private val dueAt = HashMap<String, Long>()
    /**
     * Counts failures since the last success or the last backoff step; it resets to 0 each time
     * the backoff grows, so each further doubling takes another FAIL_THRESHOLD failures.
     */
    private val failStreak = HashMap<String, Int>()
    private val backoff = HashMap<String, Long>()       // key -> 当前退避 ms（0/缺失 = 未退避）

    /**
     * Bitmaps are posted through this handler, so the listener always runs on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /** 在途抓取数，用作并发闸。 */
    private val inflight = AtomicInteger(0)

    @Volatile private var enabled = false
    /**
     * The worker captures the value at start and exits once it differs, so a quick stop followed
     * by start cannot leave two workers scheduling.
     */
    @Volatile private var generation = 0                // stop/start 递增；旧 worker 见代不对→自退
    private var worker: Thread? = null

    /** 解码图回调（主线程）。 */
    var listener: ((key: String, bmp: Bitmap) -> Unit)? = null

    /**
     * 对齐终端集合：新 key 按顺序错峰安排首次 due；不在集合中的 key 清掉簿记。
     */
    fun setTargets(terminals: List<TerminalInfo>, online: Map<String, Boolean>) {
        // Every scheduling map is read and written only inside this monitor, by both the worker
        // and the fetch threads.
        synchronized(targets) {
            val now = System.currentTimeMillis()
            var stagger = 0
            // Surviving keys keep their map order, and re-putting them below does not move them;
            // new keys are appended at the end.
            targets.keys.retainAll(terminals.map { it.key }.toSet())
            for (t in terminals) {
                targets[t.key] = t
                // 新 key 首 due 按顺序错峰，防全体同秒踩点
                if (!dueAt.containsKey(t.key)) dueAt[t.key] = now + stagger * START_STAGGER_MS
                // The stagger counts every terminal in the list, not just the new ones: a new key
                // in third place gets now + 2400 ms.
                stagger++
            }
            // The online map is replaced wholesale, so any key missing from the new map counts as
            // offline.
            onlineByKey.clear()
            onlineByKey.putAll(online)
            // 清掉不在集合内的 key 的簿记
            failStreak.keys.retainAll(targets.keys)
            backoff.keys.retainAll(targets.keys)
            noSnapshot.retainAll(targets.keys)
            dueAt.keys.retainAll(targets.keys)
        }
    }

    /** 单项 online 变化；非 online 的终端不进调度。 */
    fun updateOnline(key: String, online: Boolean) {
        synchronized(targets) { onlineByKey[key] = online }
    }

    fun start() {
        // A second start while running does nothing.
        if (enabled) return
        enabled = true
        generation++
        val gen = generation
        val w = Thread({
            while (enabled && gen == generation) {
                // Interruption from stop ends the worker straight away.
                try { Thread.sleep(TICK_MS) } catch (e: InterruptedException) { return@Thread }
                val now = System.currentTimeMillis()
                // 锁内收集到点 & online & 非 404 黑名单 & 上限内目标，置 due=MAX 防 tick 重复拾取，
                // 锁外起 fetch（解码耗时不阻调度）。
                val pick = ArrayList<Pair<String, TerminalInfo>>()
                synchronized(targets) {
                    for ((k, t) in targets) {
                        // In-flight fetches count against the cap, so a busy tick may pick nothing
                        // at all.
                        if (pick.size + inflight.get() >= MAX_CONCURRENT) break
                        if (onlineByKey[k] != true) continue
                        if (k in noSnapshot) continue
                        // A key with no due time counts as due at once.
                        val due = dueAt[k] ?: 0
                        if (due > now) continue
                        dueAt[k] = Long.MAX_VALUE            // 占位防同 tick 重拾
                        pick.add(k to t)
                    }
                }
                for ((k, t) in pick) {
                    // A pick left unlaunched by stop() is due again, not held at MAX.
                    if (!enabled || gen != generation) { synchronized(targets) { dueAt.replace(k, Long.MAX_VALUE, 0L) }; continue }
                    // The count rises before the fetch thread starts, so the next tick already
                    // sees it against MAX_CONCURRENT.
                    inflight.incrementAndGet()
                    Thread({
                        var okFrame = false
                        try {
                            when (val r = fetchWithRetry(t)) {
                                is Ok -> {
                                    val bmp = r.bmp
                                    if (bmp != null) {
                                        okFrame = true
                                        main.post { listener?.invoke(k, bmp) }
                                    } else onFetchFail(k, "decode")
                                }
                                is Err -> onFetchFail(k, r.reason)
                            }
                        } finally {
                            inflight.decrementAndGet()
                            // Runs in finally, so the MAX marker is always replaced, even if the
                            // fetch throws.
                            scheduleNext(k, okFrame) // 成功→基准间隔；失败→累计并可能退避
                        }
                    }, "uc-preview-fetch").start()
                }
            }
        }, "uc-preview")
        worker = w
        w.start()
    }

    /** 停止调度并中断 worker。 */
    fun stop() {
        enabled = false
        generation++
        worker?.interrupt()
        worker = null
    }

    /**
     * 抓完（成功/失败）后排下一次：成功复原退避；连续失败累计，≥FAIL_THRESHOLD 入指数
     * 退避（15s→30s→60s 封顶）。
     */
    private fun scheduleNext(key: String, ok: Boolean) {
        val now = System.currentTimeMillis()
        synchronized(targets) {
            // A key removed by setTargets during the fetch is not rescheduled.
            if (key !in targets) return
            if (ok) {
                failStreak.remove(key)
                backoff.remove(key)
            } else {
                val n = (failStreak[key] ?: 0) + 1
                failStreak[key] = n
                if (n >= FAIL_THRESHOLD) {
                    val cur = backoff[key] ?: 0
                    // With the threshold of 3, the third failure sets 15000 ms, which puts the
                    // next due at now + 30000. Three more failures give 30000, and later steps
                    // stay at the 60000 cap.
                    backoff[key] = if (cur <= 0) TARGET_INTERVAL_MS else minOf(2 * cur, MAX_INTERVAL_MS)
                    failStreak[key] = 0
                    Log.w(TAG, "$key 连续抓图失败 $FAIL_THRESHOLD 次, 退避至 ${backoff[key]}ms 后恢复")
                }
            }
            // Success uses the plain 15 s interval. A failure below the threshold also adds
            // whatever backoff is already in place.
            dueAt[key] = now + TARGET_INTERVAL_MS + (backoff[key] ?: 0)
        }
    }

    private fun onFetchFail(key: String, reason: String) {
        // A 404 still goes through scheduleNext as a failure, but the noSnapshot set keeps the key
        // out of all later picks.
        if (reason == "404") {
            synchronized(targets) {
                if (noSnapshot.add(key)) Log.i(TAG, "$key 无快照接口(404), 本会话内跳过")
            }
        }
    }

    private fun fetchWithRetry(t: TerminalInfo): FetchResult {
        val first = fetchOnce(t)
        // 仅对「503」延时后重试一次
        if (first is Err && first.reason == "503") {
            try { Thread.sleep(RETRY_503_DELAY_MS) } catch (e: InterruptedException) { return first }
            // Only enabled is checked here, so a stop during the sleep skips the retry and the
            // first error is returned.
            if (!enabled) return first
            return fetchOnce(t)
        }
        return first
    }

    private fun fetchOnce(t: TerminalInfo): FetchResult {
        var conn: HttpURLConnection? = null
        return try {
            // The default port is left out of the URL.
            val base = if (t.port == 80) "http://${t.ip}" else "http://${t.ip}:${t.port}"
            val url = URL("$base/stream/jpeg?window=win1")
            conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = FETCH_TIMEOUT_MS
                readTimeout = FETCH_TIMEOUT_MS
            }
            val code = conn.responseCode
            // Non-200 responses carry the status code as text, which is how the "404" and "503"
            // checks elsewhere recognise them.
            if (code != 200) Err(code.toString()) else {
                val bytes = conn.inputStream.use { it.readBytes() }
                Ok(decodeDownsampled(bytes))
            }
        } catch (e: Exception) {
            // Exceptions become Err with the message or the class name, so they count toward the
            // failure streak like HTTP errors do.
            Err(e.message ?: e.javaClass.simpleName)
        } finally {
            conn?.disconnect()
        }
    }

    /** 两段解码：bounds 算 inSampleSize → 按 2 的幂降采样，宽度不低于 TARGET_W。 */
    private fun decodeDownsampled(bytes: ByteArray): Bitmap? {
        if (bytes.isEmpty()) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // The first pass reads only the image header into bounds; it does not allocate a bitmap.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        var sample = 1
        // For a 1920 px wide frame, 960 ≥ 640 gives sample 2, then 480 < 640 stops, so the frame
        // decodes 960 px wide. If the header could not be read, the width stays below TARGET_W and
        // sample stays 1.
        while (bounds.outWidth / (sample * 2) >= TARGET_W) sample *= 2
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sample })
    }

    /** 一次抓图结果：Ok 携解码位图（null=坏帧数据）；Err 携原因（HTTP 状态码或异常信息）。 */
    private sealed class FetchResult
    private class Ok(val bmp: Bitmap?) : FetchResult()
    private class Err(val reason: String) : FetchResult()
}
