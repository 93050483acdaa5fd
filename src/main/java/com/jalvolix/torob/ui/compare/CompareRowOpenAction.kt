package com.jalvolix.torob.ui.compare

import com.jalvolix.torob.data.db.CompareRow

/** The open-product callback for a row. */
internal class CompareRowOpenAction(
    private val openProduct: (CompareRow) -> Unit,
    private val row: CompareRow,
) : () -> Unit {
    /**
     * Captures the row, so each list item gets its own no-argument callback.
     * Binds one row to the shared handler as a no-argument callback.
     * Captures the row, so the handler receives it when invoked.
     */
    override fun invoke() = openProduct(row)
}
