package com.talbelix.tjpz.ui.records

/**
 * Callback bound to one row; reads row.pkg.id only when invoked.
 */
private class RowOpenMenu(
    private val viewModel: RecordsViewModel,
    private val row: RecordRow,
) : () -> Unit {
    override fun invoke() {
        viewModel.openRowMenu(row.pkg.id)
    }
}
