package com.jalvolix.torob.ui.compare

import com.jalvolix.torob.data.db.CompareRow

/** The open-product callback for a row. */
internal class CompareRowOpenAction1(
    private val openProduct: (CompareRow) -> Unit,
    private val row: CompareRow,
) : () -> Unit {
    /**
     * Captures the row, so each list item gets its own no-argument callback.
     */
    override fun invoke() = openProduct(row)
}
