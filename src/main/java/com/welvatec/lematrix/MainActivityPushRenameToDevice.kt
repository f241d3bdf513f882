/*
 * Sends a rename to the device through DeviceRenamer. Then, on the UI thread, it either saves the
 * new name under key in the terminal store, rebuilds the terminal rail, refreshes the visible
 * content and shows a short toast, or shows an alert with the failure message.
 */
package com.welvatec.lematrix

import android.widget.Toast
import androidx.appcompat.app.AlertDialog

internal class MainActivityPushRenameToDevice(
    private val category: DeviceCategory,
    private val ip: String, private val port: Int, private val uid: String, private val name: String,
    private val activity: MainActivity,
    private val key: String
) : () -> Unit {

        override fun invoke() {
            val r = DeviceRenamer.rename(category, ip, port, uid, name)
            activity.runOnUiThread {
                if (r.ok) {
                    // Persist the new name into our registry too.
                    activity.terminalStore.indexOfKey(key).let { i -> if (i >= 0) activity.terminalStore.updateName(i, name) }
                    activity.rebuildRailTerminals(); activity.refreshVisibleContent()
                    Toast.makeText(activity, activity.getString(R.string.rename_ok_fmt, r.message),
                        Toast.LENGTH_SHORT).show()
                } else {
                    AlertDialog.Builder(activity).setTitle(R.string.rename_fail_title).setMessage(r.message)
                        .setPositiveButton(R.string.yes, null).show()
                }
            }
        }
    }
