/*
 * Holds every value the static MainActivity.onInputDialogConfirm needs, so the confirm button can
 * pass it the IP, mask and gateway inputs, the current IP, the taken addresses, the dialog,
 * onConfirm and the clicked view.
 */
package com.welvatec.lematrix

import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog

// Forwards the dialog's confirm click, together with its inputs, to MainActivity.
class MainActivityIpDialogConfirmListener(
    val ipInput: EditText,
    val maskInput: EditText,
    val gwInput: EditText,
    val activity: MainActivity,
    val curIp: String,
    val takenIps: Set<String>,
    val dialog: AlertDialog,
    val onConfirm: (String, String, String) -> Unit
) : View.OnClickListener {

    override fun onClick(view: View) {
        MainActivity.onInputDialogConfirm(ipInput, maskInput, gwInput, activity, curIp, takenIps, dialog, onConfirm, view)
    }
}
