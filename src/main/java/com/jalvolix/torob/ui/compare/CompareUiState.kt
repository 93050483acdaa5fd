/*
 * Screen state for comparing one's own shop with a competitor: the two shops, product rows split
 * by who lists them, and per-shop refresh flags.
 */
package com.jalvolix.torob.ui.compare

import com.jalvolix.torob.data.db.CompareRow
import com.jalvolix.torob.data.db.ShopEntity

data class CompareUiState(
    val myShop: ShopEntity? = null,
    val competitor: ShopEntity? = null,
    val competitorExternalId: String = "",
    val sharedRows: List<CompareRow> = emptyList(),
    val onlyMineRows: List<CompareRow> = emptyList(),
    val onlyTheirsRows: List<CompareRow> = emptyList(),
    val myUpdating: Boolean = false,
    val competitorUpdating: Boolean = false,
) {
    /**
     * True only when a competitor is loaded and its importLevel is at least 3; a null competitor
     * counts as 0.
     */
    val competitorImported: Boolean get() = (competitor?.importLevel ?: 0) >= 3
}
