package com.talbelix.tjpz.ui.records

import androidx.compose.runtime.MutableState

internal class BizRecordMenuRowAction(
    private val row: BizRecordRow,
    private val menuRow: MutableState<BizRecordRow?>,
) : () -> Unit {
    // Opens the context menu for this row.
    override fun invoke() {
        // Only one row is held at a time, so tapping another row replaces the previous one.
        menuRow.value = row
    }
}
