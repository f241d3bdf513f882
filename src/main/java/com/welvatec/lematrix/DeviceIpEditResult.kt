/*
 * Handles the result of changing a terminal's IP. A failure shows the error in a toast. On success
 * it updates the stored terminal and moves all state keyed by the old key to the new ip:port key.
 * It then refreshes the ping targets and the UI.
 */
package com.welvatec.lematrix

import android.widget.Toast

/**
 * 设备 IP 编辑结果回调。
 * 成功后更新终端存储，迁移预览缓存，销毁旧 session，并重建 UI。
 */
internal class DeviceIpEditResult(
    private val activity: MainActivity,
    private val terminal: TerminalInfo,
    private val newIp: String,
) : (Boolean, String) -> Unit {
    override fun invoke(ok: Boolean, msg: String) {
        if (!ok) {
            Toast.makeText(
                activity,
                activity.getString(R.string.ip_change_fail, msg),
                Toast.LENGTH_LONG
            ).show()
            return
        }
        val oldKey = terminal.key
        // This is read before updateIp, while the old key still identifies the terminal.
        val wasCurrent = activity.currentKey == oldKey
        if (!activity.terminalStore.updateIp(oldKey, newIp)) {
            Toast.makeText(
                activity,
                activity.getString(R.string.ip_change_fail, "updateIp"),
                Toast.LENGTH_LONG
            ).show()
            return
        }
        // 迁移预览缓存 / 移出 LRU / 销毁旧 session
        val newKey = "$newIp:${terminal.port}"
        activity.previewCache.remove(oldKey)?.let { activity.previewCache[newKey] = it }
        activity.lruOrder.remove(oldKey)
        activity.sessions.remove(oldKey)?.also {
            // The watchdog callback is removed before the WebView is destroyed, so it cannot later
            // run against that session.
            it.watchdogRunnable?.let { r -> activity.watchdog.removeCallbacks(r) }
            it.webView.destroy()
        }
        if (wasCurrent) {
            activity.currentKey = newKey
            // The session it pointed to was just removed and destroyed above.
            activity.currentSession = null
        }
        activity.syncPingerTargets()
        activity.rebuildNavAndPages()
        // The console is reopened only if the edited terminal was current and the console screen
        // is showing.
        if (wasCurrent && activity.screen == MainActivity.Screen.CONSOLE) {
            activity.openConsole(newKey)
        }
        Toast.makeText(
            activity,
            activity.getString(R.string.ip_change_ok, terminal.ip, newIp),
            Toast.LENGTH_LONG
        ).show()
    }
}
