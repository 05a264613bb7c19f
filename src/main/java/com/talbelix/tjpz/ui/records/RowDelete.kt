package com.talbelix.tjpz.ui.records

/**
 * Every call forwards row.pkg.id; nothing here prevents repeat invocations.
 */
private class RowDelete(
    private val viewModel: RecordsViewModel,
    private val row: RecordRow,
) : () -> Unit {
    override fun invoke() {
        viewModel.delete(row.pkg.id)
    }
}
