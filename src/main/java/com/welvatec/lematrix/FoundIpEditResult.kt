/*
 * Handles the result of an IP change for a discovered group. A failure toasts the error message.
 * On success the new IP becomes selected, is added to realIps, and the old and new addresses are
 * toasted.
 */
package com.welvatec.lematrix

import android.widget.Toast

/**
 * 发现扫描里 FoundGroup 的 IP 编辑回调。
 * 成功后 selectedIp 改为新值，并把新 IP 记入 realIps。
 */
internal class FoundIpEditResult(
    private val activity: MainActivity,
    private val group: MainActivity.FoundGroup,
    private val newIp: String,
    private val curIp: String,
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
        group.selectedIp = newIp
        group.realIps.add(newIp)
        Toast.makeText(
            activity,
            activity.getString(R.string.ip_change_ok, curIp, newIp),
            Toast.LENGTH_LONG
        ).show()
    }
}
