/*
 * Wraps TheirsNeedsImport as a lazy list item and passes through the callback that opens the
 * competitor's shop.
 */
package com.jalvolix.torob.ui.compare

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class CompareTheirsNeedsImportItem(
    private val onOpenCompetitorShop: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        TheirsNeedsImport(onOpenCompetitorShop = onOpenCompetitorShop)
    }
}
