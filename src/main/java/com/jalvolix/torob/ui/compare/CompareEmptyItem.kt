/*
 * Shows a centred empty-state message as a lazy list item, choosing its text from the tab index
 * held in a shared MutableIntState. Because the index is read during composition, switching tabs
 * changes the message without the item being created again.
 */
package com.jalvolix.torob.ui.compare

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import com.jalvolix.torob.R
import com.jalvolix.torob.ui.theme.Space

/** The empty-state message, chosen by the current tab. */
internal class CompareEmptyItem(
    private val tabState: MutableIntState,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Uses the same mapping as the caption: 0 is the shared tab, 1 is only-mine, and any other
        // value is only-theirs, so an unexpected index still shows a message.
        val message = when (tabState.intValue) {
            0 -> stringResource(R.string.compare_empty)
            1 -> stringResource(R.string.compare_only_mine_empty)
            else -> stringResource(R.string.compare_only_theirs_empty)
        }
        // Full width plus centre alignment keeps the message in the middle of the row, whatever
        // its length.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(Space.xxxl),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = message,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
