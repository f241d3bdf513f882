package com.welvatec.lematrix

import android.widget.Spinner
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * 手动添加 - 类型探测。
 * 先用 discovery 探测主机；未命中时再做 HTTP 端口探测。
 * 结果回到 UI 线程：恢复探测按钮，命中则自动选类型，否则只显示是否可连接。
 *
 * @param activity          宿主 Activity
 * @param probeAddr         探测地址
 * @param probePort         端口（> 0 时只探测该端口，否则探测 80 和 8080）
 * @param btnProbe          探测按钮
 * @param probed            回填探测 server 的 ObjectRef
 * @param catEntries        类别列表（用于定位 spCategory 的选项）
 * @param spCategory        类别 spinner
 * @param tvProbeStatus     探测结果 TextView
 */
internal class ManualAddProbeAction(
    private val activity: MainActivity,
    private val probeAddr: String,
    private val probePort: Int,
    private val btnProbe: TextView,
    private val probed: Ref.ObjectRef<ServerDiscovery.Server?>,
    private val catEntries: List<DeviceCategory>,
    private val spCategory: Spinner,
    private val tvProbeStatus: TextView,
) : () -> Unit {
    override fun invoke() {
        // Results are applied through runOnUiThread, so invoke is expected to run off the UI
        // thread.
        val hit = activity.discovery.probeHost(probeAddr)
        // Port probing runs only when discovery misses. With probePort 0, ports 80 and 8080 are
        // tried.
        val conns = if (hit == null) activity.probe(
            probeAddr,
            if (probePort > 0) intArrayOf(probePort) else intArrayOf(80, 8080)
        ) else 0
        activity.runOnUiThread {
            // The button is restored in every outcome.
            btnProbe.text = activity.getString(R.string.probe_type)
            btnProbe.isEnabled = true
            btnProbe.alpha = 1.0f
            if (hit != null) {
                probed.element = hit
                // takeIf >= 0 skips -1 when the category is not listed, so the spinner keeps its
                // selection.
                catEntries.indexOf(hit.category).takeIf { it >= 0 }?.let { spCategory.setSelection(it) }
                // Blank model or version is left out, giving for example "label · model".
                tvProbeStatus.text = activity.getString(
                    R.string.probe_hit,
                    listOfNotNull(
                        hit.category.label(activity),
                        hit.model.takeIf { it.isNotBlank() },
                        hit.version.takeIf { it.isNotBlank() },
                    ).joinToString(" · ")
                )
            } else if (conns > 0) {
                // Reset so a hit from an earlier probe is not kept.
                probed.element = null
                tvProbeStatus.text = activity.getString(R.string.probe_alive)
            } else {
                probed.element = null
                tvProbeStatus.text = activity.getString(R.string.probe_miss)
            }
        }
    }
}
