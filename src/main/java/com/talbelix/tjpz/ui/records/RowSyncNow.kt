package com.talbelix.tjpz.ui.records

/**
 * Sync callback for one row; passes only the package id.
 */
private class RowSyncNow(
    private val viewModel: RecordsViewModel,
    private val row: RecordRow,
) : () -> Unit {
    override fun invoke() {
        viewModel.syncNow(row.pkg.id)
    }
}
