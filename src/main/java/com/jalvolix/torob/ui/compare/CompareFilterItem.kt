/*
 * Turns a set of MutableState holders owned by the caller into the value-and-callback parameters
 * of CompareFilterBar, so the bar itself holds no state while the list owner keeps the query,
 * sort, category and bucket selections. Each holder is read through a property delegate, so any
 * change recomposes this item. Each callback writes straight back into its shared holder.
 */
package com.jalvolix.torob.ui.compare

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jalvolix.torob.ui.shopdetail.CompetitorBucket
import com.jalvolix.torob.ui.shopdetail.ProductSort
import com.jalvolix.torob.ui.shopdetail.RankBucket
import com.jalvolix.torob.ui.theme.Space

/** The filter bar list item. */
internal class CompareFilterItem(
    private val queryState: MutableState<String>,
    private val sortState: MutableState<ProductSort>,
    private val categories: List<String>,
    private val categoryState: MutableState<String?>,
    private val competitorBucketState: MutableState<CompetitorBucket>,
    private val rankBucketState: MutableState<RankBucket>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Reading through the delegate subscribes this composable to the holder, and assigning
        // query writes queryState.value.
        var query by queryState
        // Keying remember on the holder keeps the same lambda instance across recompositions, so
        // CompareFilterBar gets stable callbacks; a different holder produces a new lambda that
        // writes to it.
        val onQueryChange = remember(queryState) {
            { newValue: String -> query = newValue }
        }

        var sort by sortState
        val onSortChange = remember(sortState) {
            { newValue: ProductSort -> sort = newValue }
        }

        // Null is an allowed category value here, and the callback stores it as is.
        var category by categoryState
        val onCategoryChange = remember(categoryState) {
            { newValue: String? -> category = newValue }
        }

        var competitorBucket by competitorBucketState
        val onCompetitorBucketChange = remember(competitorBucketState) {
            { newValue: CompetitorBucket -> competitorBucket = newValue }
        }

        var rankBucket by rankBucketState
        val onRankBucketChange = remember(rankBucketState) {
            { newValue: RankBucket -> rankBucket = newValue }
        }

        CompareFilterBar(
            query = query,
            onQueryChange = onQueryChange,
            sort = sort,
            onSortChange = onSortChange,
            categories = categories,
            category = category,
            onCategoryChange = onCategoryChange,
            competitorBucket = competitorBucket,
            onCompetitorBucketChange = onCompetitorBucketChange,
            rankBucket = rankBucket,
            onRankBucketChange = onRankBucketChange,
            modifier = Modifier.padding(horizontal = Space.lg),
        )
    }
}
