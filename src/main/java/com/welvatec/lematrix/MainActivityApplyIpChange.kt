/*
 * Applies a network address change to a device through NetSetter, checks that the device answers
 * at its new address on port 80 or 8080, sends a confirmation when the change went through the IP
 * manager with a token, and reports success or failure to onDone on the UI thread.
 */
package com.welvatec.lematrix

internal class MainActivityApplyIpChange(
    private val category: DeviceCategory,
    private val curIp: String, private val mac: String, private val newIp: String,
    private val mask: String, private val gw: String,
    private val activity: MainActivity,
    private val onDone: (Boolean, String) -> Unit
) : () -> Unit {

        override fun invoke() {
            val r = NetSetter.setNetwork(category, curIp, mac, newIp, mask, gw)
            if (!r.ok) {
                activity.runOnUiThread { onDone(false, r.message) }
                return
            }

            // Does the new IP answer on a known port?
            val alive = activity.probe(newIp, intArrayOf(80, 8080)) > 0

            // When the change went through the IP manager, confirm it.
            if (alive && r.viaIpMgr && r.token.isNotBlank()) {
                NetSetter.sendConfirm(newIp, mac, r.token)
            }

            activity.runOnUiThread {
                // A failed probe overrides the setter's own success message with a fixed string.
                if (!alive) onDone(false, activity.getString(R.string.ip_probe_fail))
                else onDone(true, r.message)
            }
        }
    }
