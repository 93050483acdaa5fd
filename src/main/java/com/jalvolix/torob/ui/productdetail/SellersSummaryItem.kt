/*
 * Lazy-list item that draws a header row above the seller list, with a semibold title and a
 * smaller seller count in a muted color.
 */
package com.jalvolix.torob.ui.productdetail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jalvolix.torob.R
import com.jalvolix.torob.util.toFa

@Composable
fun LazyItemScope.SellersSummaryItem(ui: State<ProductDetailUiState>) {
    // Full width with SpaceBetween pushes the title and the count to opposite ends of the row, and
    // CenterVertically lines up their different text sizes.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(stringResource(R.string.all_sellers), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
        // The count is the current size of the sellers list, passed through toFa and then
        // formatted into sellers_count; reading ui.value here makes this row recompose when the
        // list changes.
        Text(
            stringResource(R.string.sellers_count, ui.value.sellers.size.toFa()),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
