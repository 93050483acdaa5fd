package com.jalvolix.torob.ui.home

import com.jalvolix.torob.data.db.ShopEntity
import com.jalvolix.torob.domain.refresh.RefreshState

/** Shop row with its refresh state. */
data class ShopRow(
    val shop: ShopEntity,
    val state: RefreshState,
    /** Whether the row is locked. */
    val locked: Boolean = false,
) {
    /**
     * Whether this shop still needs its full import:
     * true while the import level is below 3 or no products are known yet.
     */
    val needsFullImport: Boolean
        get() = shop.importLevel < 3 || shop.totalProducts ?: 0 == 0
}
