package com.jalvolix.torob.ui.compare

import com.jalvolix.torob.data.db.CompareRow

/** The open-product callback for a row. */
internal class CompareRowOpenAction2(
    private val openProduct: (CompareRow) -> Unit,
    private val row: CompareRow,
) : () -> Unit {
    /**
     * Binds one row to the shared handler as a no-argument callback.
     */
    override fun invoke() = openProduct(row)
}
