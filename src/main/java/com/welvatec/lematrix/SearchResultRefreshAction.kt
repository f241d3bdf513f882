/*
 * Reads refreshHook at call time, so a lambda set later still runs, and a null hook does nothing.
 */
package com.welvatec.lematrix

import kotlin.jvm.internal.Ref

/**
 * 搜索结果对话框：调用 refreshHook 当前持有的 lambda（若已设置）。
 */
internal class SearchResultRefreshAction(
    private val refreshHook: Ref.ObjectRef<(() -> Unit)?>,
) : () -> Unit {
    override fun invoke() {
        refreshHook.element?.invoke()
    }
}
