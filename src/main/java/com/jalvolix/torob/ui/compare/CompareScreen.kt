package com.jalvolix.torob.ui.compare

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.jalvolix.torob.R
import com.jalvolix.torob.data.db.CompareRow
import com.jalvolix.torob.data.db.ShopEntity
import com.jalvolix.torob.ui.shopdetail.CompetitorBucket
import com.jalvolix.torob.ui.shopdetail.ProductSort
import com.jalvolix.torob.ui.shopdetail.RankBucket
import com.jalvolix.torob.ui.theme.Space
import com.jalvolix.torob.util.openTorobUrl
import com.jalvolix.torob.util.toman
import com.jalvolix.torob.util.toFa
import com.jalvolix.torob.util.toJalaliFa

/**
 * My shop against one competitor: shared / only mine / only theirs tabs, a verdict per shared
 * row, filters, updating banners, and a prompt to open the competitor's shop while it is not
 * imported.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CompareScreen(
    vm: CompareViewModel,
    onBack: () -> Unit,
    onOpenMyShop: () -> Unit,
    onOpenRivalShop: () -> Unit,
) {
    val ctx = LocalContext.current
    val ui by vm.ui.collectAsState()
    val tabState = remember { mutableIntStateOf(0) }
    val queryState = remember { mutableStateOf("") }
    val sortState = remember { mutableStateOf(ProductSort.Name) }
    val categoryState = remember { mutableStateOf<String?>(null) }
    val competitorBucketState = remember { mutableStateOf(CompetitorBucket.All) }
    val rankBucketState = remember { mutableStateOf(RankBucket.All) }
    val competitorName = ui.competitor?.displayName ?: ui.competitorExternalId
    val openProduct: (CompareRow) -> Unit = { row -> row.webUrl?.takeIf { it.isNotBlank() }?.let { ctx.openTorobUrl(it) } }

    val all = ui.sharedRows + ui.onlyMineRows + ui.onlyTheirsRows
    val categories = all.mapNotNull { it.category }.distinct().sorted()
    val filter = { rows: List<CompareRow> ->
        filterRows(rows, queryState.value, sortState.value, categoryState.value, competitorBucketState.value, rankBucketState.value)
    }
    val tab = tabState.intValue
    val rows = when (tab) {
        0 -> filter(ui.sharedRows)
        1 -> filter(ui.onlyMineRows)
        else -> filter(ui.onlyTheirsRows)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.compare_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.cd_back))
                    }
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            CompareHeader(ui.myShop, ui.competitor, competitorName, onOpenMyShop, onOpenRivalShop)
            val updating = when {
                ui.myUpdating && ui.competitorUpdating -> R.string.compare_updating_both
                ui.myUpdating -> R.string.compare_updating_mine
                ui.competitorUpdating -> R.string.compare_updating_theirs
                else -> null
            }
            if (updating != null) {
                Text(
                    stringResource(updating),
                    modifier = Modifier.fillMaxWidth().padding(horizontal = Space.lg, vertical = Space.xs),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            TabRow(selectedTabIndex = tab) {
                Tab(tab == 0, { tabState.intValue = 0 }, text = { Text("${stringResource(R.string.compare_tab_shared)} (${ui.sharedRows.size.toFa()})") })
                Tab(tab == 1, { tabState.intValue = 1 }, text = { Text("${stringResource(R.string.compare_tab_only_mine)} (${ui.onlyMineRows.size.toFa()})") })
                Tab(tab == 2, { tabState.intValue = 2 }, text = { Text("${stringResource(R.string.compare_tab_only_theirs)} (${ui.onlyTheirsRows.size.toFa()})") })
            }
            LazyColumn(
                contentPadding = PaddingValues(vertical = Space.md),
                verticalArrangement = Arrangement.spacedBy(Space.sm),
            ) {
                if (!ui.competitorImported) {
                    item { with(CompareTheirsNeedsImportItem(onOpenRivalShop)) { Content() } }
                }
                item {
                    with(
                        CompareFilterItem(queryState, sortState, categories, categoryState, competitorBucketState, rankBucketState),
                    ) { Content() }
                }
                item { with(CompareCaptionItem(competitorName, tabState)) { Content() } }
                when (tab) {
                    0 -> items(rows, contentType = CompareItemsDefault) { row ->
                        CompareRowCard(row, showVerdict = true, onClick = CompareRowOpenAction(openProduct, row))
                    }
                    1 -> items(rows, contentType = CompareItemsDefault) { row ->
                        CompareRowCard(row, showVerdict = false, onClick = CompareRowOpenAction(openProduct, row))
                    }
                    else -> items(rows, contentType = CompareItemsDefault) { row ->
                        CompareRowCard(row, showVerdict = false, onClick = CompareRowOpenAction(openProduct, row))
                    }
                }
                if (rows.isEmpty()) {
                    item { with(CompareEmptyItem(tabState)) { Content() } }
                }
            }
        }
    }
}

/** Both shops with their last update; each opens its shop page. */
@Composable
private fun CompareHeader(
    my: ShopEntity?,
    competitor: ShopEntity?,
    competitorName: String,
    onOpenMyShop: () -> Unit,
    onOpenRivalShop: () -> Unit,
) {
    Row(Modifier.fillMaxWidth().padding(horizontal = Space.lg, vertical = Space.sm), horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
        ShopSide(Modifier.weight(1f), my?.displayName ?: "", R.string.compare_last_update_mine, my?.lastSyncedAt, onOpenMyShop)
        ShopSide(Modifier.weight(1f), competitorName, R.string.compare_last_update_theirs, competitor?.lastSyncedAt, onOpenRivalShop)
    }
}

@Composable
private fun ShopSide(modifier: Modifier, name: String, lastUpdateLabel: Int, lastSyncedAt: Long?, onClick: () -> Unit) {
    Card(modifier.clickable(onClick = onClick)) {
        Column(Modifier.padding(Space.sm)) {
            Text(name, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                "${stringResource(lastUpdateLabel)}: " +
                    (lastSyncedAt?.takeIf { it > 0 }?.let { (it / 1000).toJalaliFa() } ?: stringResource(R.string.compare_never_updated)),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** The search, sort, category, competitor-count and rank filters over the comparison rows. */
@Composable
internal fun CompareFilterBar(
    query: String,
    onQueryChange: (String) -> Unit,
    sort: ProductSort,
    onSortChange: (ProductSort) -> Unit,
    categories: List<String>,
    category: String?,
    onCategoryChange: (String?) -> Unit,
    competitorBucket: CompetitorBucket,
    onCompetitorBucketChange: (CompetitorBucket) -> Unit,
    rankBucket: RankBucket,
    onRankBucketChange: (RankBucket) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(Space.xs)) {
        OutlinedTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            placeholder = { Text(stringResource(R.string.search_products)) },
        )
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(Space.xs)) {
            Choice(
                "${stringResource(R.string.filter_sort)}: ${stringResource(sort.labelRes)}",
                ProductSort.entries.map { stringResource(it.labelRes) to { onSortChange(it) } },
            )
            Choice(
                "${stringResource(R.string.filter_category)}: ${category ?: stringResource(R.string.filter_all)}",
                listOf(stringResource(R.string.filter_all) to { onCategoryChange(null) }) +
                    categories.map { c -> c to { onCategoryChange(c) } },
            )
            Choice(
                "${stringResource(R.string.filter_competitor_label)}: ${stringResource(competitorBucket.labelRes)}",
                CompetitorBucket.entries.map { stringResource(it.labelRes) to { onCompetitorBucketChange(it) } },
            )
        }
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(Space.xs)) {
            RankBucket.chipBuckets.forEach { b ->
                FilterChip(
                    selected = rankBucket == b,
                    onClick = { onRankBucketChange(b) },
                    label = { Text(stringResource(b.labelRes)) },
                )
            }
        }
    }
}

@Composable
private fun Choice(label: String, options: List<Pair<String, () -> Unit>>) {
    var open by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { open = true }) { Text(label, maxLines = 1) }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEach { (text, pick) ->
                DropdownMenuItem(text = { Text(text) }, onClick = { open = false; pick() })
            }
        }
    }
}

/** The competitor's products are not imported yet: a note and a button that opens its shop. */
@Composable
internal fun TheirsNeedsImport(onOpenCompetitorShop: () -> Unit) {
    Card(
        Modifier.fillMaxWidth().padding(horizontal = Space.lg),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
    ) {
        Column(Modifier.padding(Space.md), verticalArrangement = Arrangement.spacedBy(Space.xs)) {
            Text(
                stringResource(R.string.compare_theirs_needs_import),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onPrimaryContainer,
            )
            TextButton(onClick = onOpenCompetitorShop) { Text(stringResource(R.string.cd_open_shop)) }
        }
    }
}

/** One product with my price, theirs, the lowest and (on the shared tab) who is cheaper. */
@Composable
internal fun CompareRowCard(row: CompareRow, showVerdict: Boolean, onClick: () -> Unit) {
    Card(Modifier.fillMaxWidth().padding(horizontal = Space.lg).clickable(onClick = onClick)) {
        Column(Modifier.padding(Space.md), verticalArrangement = Arrangement.spacedBy(Space.xxs)) {
            Text(row.name, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
                Cell(Modifier.weight(1f), stringResource(R.string.compare_col_mine), row.myPrice)
                Cell(Modifier.weight(1f), stringResource(R.string.compare_col_theirs), row.theirPrice)
                Cell(Modifier.weight(1f), stringResource(R.string.compare_col_lowest), row.lowestPrice)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(Space.md), verticalAlignment = Alignment.CenterVertically) {
                row.sellersCount?.let {
                    Text(
                        stringResource(R.string.compare_sellers_count, it.toFa()),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                if (showVerdict) {
                    val verdict = CompareVerdict.from(row.myPrice, row.theirPrice)
                    Text(
                        "${stringResource(R.string.compare_col_result)}: " + stringResource(
                            when (verdict) {
                                CompareVerdict.I_CHEAPER -> R.string.cmp_i_cheaper
                                CompareVerdict.THEY_CHEAPER -> R.string.cmp_they_cheaper
                                CompareVerdict.EQUAL -> R.string.cmp_equal
                                CompareVerdict.UNKNOWN -> R.string.cmp_unknown
                            },
                        ),
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = when (verdict) {
                            CompareVerdict.I_CHEAPER -> MaterialTheme.colorScheme.primary
                            CompareVerdict.THEY_CHEAPER -> MaterialTheme.colorScheme.error
                            else -> MaterialTheme.colorScheme.onSurfaceVariant
                        },
                    )
                }
            }
        }
    }
}

@Composable
private fun Cell(modifier: Modifier, label: String, price: Long?) {
    Column(modifier) {
        Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(price?.let(::toman) ?: "—", style = MaterialTheme.typography.bodySmall)
    }
}

/** The filter bar's choices applied to comparison rows, with the same keys as the shop's product list. */
private fun filterRows(
    rows: List<CompareRow>,
    q: String,
    sort: ProductSort,
    category: String?,
    bucket: CompetitorBucket,
    rankBucket: RankBucket,
): List<CompareRow> {
    val filtered = rows.filter { r ->
        val c = r.sellersCount ?: 0
        val rk = r.myRank
        (q.isBlank() || r.name.contains(q, ignoreCase = true)) &&
            (category == null || r.category == category) &&
            when (bucket) {
                CompetitorBucket.All -> true
                CompetitorBucket.None -> c == 0
                CompetitorBucket.Low -> c in 1..5
                CompetitorBucket.Medium -> c in 6..10
                CompetitorBucket.High -> c in 11..20
                CompetitorBucket.VeryHigh -> c >= 21
            } &&
            when (rankBucket) {
                RankBucket.RankOne -> c > 1 && rk == 1
                RankBucket.RankTwo -> c > 1 && rk == 2
                RankBucket.RankThree -> c > 1 && rk == 3
                RankBucket.RankFour -> c > 1 && rk == 4
                RankBucket.R5to10 -> c > 1 && rk != null && rk in 5..10
                RankBucket.R10plus -> c > 1 && rk != null && rk > 10
                RankBucket.NoCompetitor -> c == 1
                RankBucket.Unavailable -> r.myPrice == null && r.theirPrice == null
                else -> true
            }
    }
    return when (sort) {
        ProductSort.Rank -> filtered.sortedWith(compareBy<CompareRow, Int?>(nullsLast(naturalOrder())) { it.myRank }.thenBy { it.name })
        ProductSort.PriceAsc -> filtered.sortedWith(compareBy<CompareRow, Long?>(nullsLast(naturalOrder())) { it.myPrice ?: it.theirPrice }.thenBy { it.name })
        ProductSort.PriceDesc -> filtered.sortedWith(compareBy<CompareRow, Long?>(nullsLast(reverseOrder())) { it.myPrice ?: it.theirPrice }.thenBy { it.name })
        // The rows carry no update times, so the update sorts keep the server's order.
        ProductSort.UpdatedDesc, ProductSort.UpdatedAsc -> filtered
        ProductSort.Name -> filtered.sortedBy { it.name }
    }
}
