package com.welvatec.lematrix

import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog

// Forwards the dialog's confirm click, together with its inputs, to MainActivity.
class MainActivityExternalSyntheticLambda40(
    val firstInput: EditText,
    val secondInput: EditText,
    val thirdInput: EditText,
    val activity: MainActivity,
    val label: String,
    val names: Set<String>,
    val dialog: AlertDialog,
    val onConfirm: Function3<*, *, *, *>
) : View.OnClickListener {

    /**
     * Every captured value, plus the clicked view, is passed straight through; this listener keeps
     * no state of its own.
     */
    override fun onClick(view: View) {
        MainActivity.onInputDialogConfirm(firstInput, secondInput, thirdInput, activity, label, names, dialog, onConfirm, view)
    }
}
