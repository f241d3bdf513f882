/*
 * Wraps the count refresh as a no-argument callback that passes the checkboxes, activity and
 * button to showSearchResultDialogRefreshCount.
 */
package com.welvatec.lematrix

import android.widget.Button
import android.widget.CheckBox

/**
 * 搜索结果对话框：根据 checkboxes 刷新 posBtn 上的计数显示。
 */
internal class SearchResultCountAction(
    private val posBtn: Button,
    private val checkboxes: ArrayList<CheckBox>,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        showSearchResultDialogRefreshCount(checkboxes, activity, posBtn)
    }
}
