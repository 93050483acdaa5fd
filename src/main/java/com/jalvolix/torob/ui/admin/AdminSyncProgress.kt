/*
 * Renders sync progress from an AdminSyncState holder as a full-width rounded progress bar, with a
 * small primary-coloured label below it. Both the bar fraction and the label percentage come from
 * processedCount divided by totalCount. A non-positive total yields zero rather than dividing by
 * it.
 */
package com.jalvolix.torob.ui.admin

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.jalvolix.torob.util.toFa

@Composable
internal fun AnimatedVisibilityScope.AdminSyncProgress(state: State<AdminSyncState>) {
    Column(modifier = Modifier.padding(top = 12.dp)) {
        // Whole-number percentage shown in the label
        val percent = if (state.value.totalCount > 0) {
            (state.value.processedCount.toFloat() / state.value.totalCount * 100).toInt()
        } else {
            // The toFloat before dividing keeps the result fractional: 3 of 8 gives 0.375, then
            // 37.5, truncated to 37.
            0
        }

        LinearProgressIndicator(
            progress = {
                if (state.value.totalCount > 0) {
                    // The lambda recomputes the 0-to-1 fraction from state each time the indicator
                    // calls it, so 3 of 8 gives 0.375.
                    state.value.processedCount.toFloat() / state.value.totalCount
                } else {
                    0f
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(8.dp)
                .clip(RoundedCornerShape(4.dp)),
        )

        Spacer(modifier = Modifier.height(4.dp))
        // Counts go through toFa before being placed in the label, while the percent is inserted
        // as computed.
        Text(
            text = "در حال پردازش ${state.value.processedCount.toFa()} از ${state.value.totalCount.toFa()} محصول (${percent}٪)...",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.primary,
        )
    }
}
