/*
 * Renders one caption line for the compare list, choosing among three string resources by the
 * selected tab index and putting the competitor name into the chosen text. Because
 * tabState.intValue is read during composition, the caption recomposes when the tab changes.
 */
package com.jalvolix.torob.ui.compare

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.jalvolix.torob.R
import com.jalvolix.torob.ui.theme.Space

/** The one-line caption for the current tab. */
internal class CompareCaptionItem(
    private val competitorName: String,
    private val tabState: MutableIntState,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Index 0 maps to the shared caption and 1 to only-mine; every other value, including 2 or
        // a negative index, falls to the only-theirs caption.
        val caption = when (tabState.intValue) {
            0 -> stringResource(R.string.compare_caption_shared, competitorName)
            1 -> stringResource(R.string.compare_caption_only_mine, competitorName)
            else -> stringResource(R.string.compare_caption_only_theirs, competitorName)
        }
        Text(
            text = caption,
            modifier = Modifier.padding(horizontal = Space.lg),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
