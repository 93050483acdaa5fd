package com.jalvolix.torob.ui.shopdetail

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
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import com.jalvolix.torob.R
import com.jalvolix.torob.data.db.CategoryAggregate
import com.jalvolix.torob.data.db.CompetitorAggregate
import com.jalvolix.torob.data.db.ShopProductRow
import com.jalvolix.torob.data.db.ShopStats
import com.jalvolix.torob.domain.refresh.RefreshState
import com.jalvolix.torob.ui.theme.Space
import com.jalvolix.torob.util.openTorobUrl
import com.jalvolix.torob.util.toman
import com.jalvolix.torob.util.toFa

/**
 * One shop's page: overview (stats, categories, top competitors), products (search, sort, filters,
 * cost price, store edit, competition refresh) and competitors (sort, open, compare).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShopDetailScreen(
    vm: ShopDetailViewModel,
    onBack: () -> Unit,
    canBack: Boolean,
    onHome: () -> Unit,
    onOpenListing: (Long) -> Unit,
    onOpenShopByExternalId: (String) -> Unit,
    onCompare: (String) -> Unit,
    onOpenCompetitor: (String) -> Unit,
    openCaptcha: () -> Unit,
) {
    val ctx = LocalContext.current
    val shop by vm.shop.collectAsState()
    val refreshState by vm.refreshState.collectAsState()
    val productList by vm.products.collectAsState()
    val products = productList.orEmpty()
    val unsupported by vm.storeEditUnsupported.collectAsState()
    var tab by remember { mutableIntStateOf(0) }
    var refreshMenu by remember { mutableStateOf(false) }

    LaunchedEffect(vm) { vm.storeEditUrls.collect { ctx.openTorobUrl(it) } }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        shop?.displayName ?: stringResource(R.string.shop_details_title),
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                },
                navigationIcon = {
                    if (canBack) {
                        IconButton(onClick = onBack) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.cd_back))
                        }
                    }
                },
                actions = {
                    IconButton(onClick = onHome) { Icon(Icons.Default.Home, null) }
                    Box {
                        IconButton(onClick = { refreshMenu = true }, modifier = Modifier.testTag("shop_refresh_menu")) {
                            Icon(Icons.Default.Refresh, stringResource(R.string.refresh))
                        }
                        DropdownMenu(expanded = refreshMenu, onDismissRequest = { refreshMenu = false }) {
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.refresh_competition_all)) },
                                onClick = { refreshMenu = false; vm.refreshCompetitionAll() },
                            )
                            if (products.isNotEmpty()) {
                                DropdownMenuItem(
                                    text = { Text(stringResource(R.string.refresh_competition_n, products.size.toFa())) },
                                    onClick = { refreshMenu = false; vm.refreshCompetitionFor(products.map { it.listingId }) },
                                )
                            }
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.refresh_products_only)) },
                                onClick = { refreshMenu = false; vm.refreshProductsOnly() },
                            )
                        }
                    }
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            RefreshBanner(refreshState, openCaptcha)
            TabRow(selectedTabIndex = tab) {
                Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text(stringResource(R.string.tab_overview)) })
                Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text(stringResource(R.string.tab_products)) })
                Tab(selected = tab == 2, onClick = { tab = 2 }, text = { Text(stringResource(R.string.tab_competitors)) })
            }
            when (tab) {
                0 -> OverviewTab(
                    vm,
                    onShowProducts = { tab = 1 },
                    onOpenCompetitor = onOpenCompetitor,
                )
                1 -> ProductsTab(vm, products, productList != null, onOpenListing, openInTorob = { ctx.openTorobUrl(it) })
                else -> CompetitorsTab(vm, onCompare, onOpenCompetitor)
            }
        }
    }

    if (unsupported) {
        AlertDialog(
            onDismissRequest = vm::dismissStoreEditUnsupported,
            title = { Text(stringResource(R.string.store_edit_unsupported_title)) },
            text = { Text(stringResource(R.string.store_edit_unsupported_body)) },
            confirmButton = {
                TextButton(onClick = vm::dismissStoreEditUnsupported) { Text(stringResource(R.string.ok)) }
            },
        )
    }
}

/** Progress of a running refresh of this shop; a captcha wait offers to solve it. */
@Composable
private fun RefreshBanner(state: RefreshState, openCaptcha: () -> Unit) {
    when (state) {
        is RefreshState.Running, RefreshState.Queued -> Column(Modifier.fillMaxWidth().padding(Space.sm)) {
            Text(state.message, style = MaterialTheme.typography.bodySmall)
            LinearProgressIndicator(progress = { state.pct / 100f }, modifier = Modifier.fillMaxWidth())
        }
        is RefreshState.CaptchaRequired -> Row(
            Modifier.fillMaxWidth().padding(Space.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(state.message, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = openCaptcha) { Text(stringResource(R.string.solve_captcha)) }
        }
        else -> Unit
    }
}

// ── Overview ──────────────────────────────────────────────────────────

@Composable
private fun OverviewTab(
    vm: ShopDetailViewModel,
    onShowProducts: () -> Unit,
    onOpenCompetitor: (String) -> Unit,
) {
    val categories by vm.categories.collectAsState()
    val competitors by vm.competitors.collectAsState()
    val stats = vm.stats.collectAsState().value ?: return
    if (stats.total == 0) {
        EmptyText(stringResource(R.string.products_empty))
        return
    }
    val showBucket = { b: RankBucket -> vm.showBucket(b); onShowProducts() }
    LazyColumn(contentPadding = PaddingValues(Space.lg), verticalArrangement = Arrangement.spacedBy(Space.sm)) {
        item { SectionTitle(stringResource(R.string.stat_overview_section)) }
        item { StatRow(stringResource(R.string.total_products), stats.total, stringResource(R.string.stat_total_hint)) { vm.clearFilters(); onShowProducts() } }
        item { StatRow(stringResource(R.string.dashboard_section_competitors), competitors.size, stringResource(R.string.stat_competitors_hint), null) }
        item {
            Text(
                stringResource(R.string.stats_tap_hint),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        item { SectionTitle(stringResource(R.string.stat_rank_section)) }
        rankStats(stats, showBucket)
        item { SectionTitle(stringResource(R.string.stat_status_section)) }
        item { StatRow(stringResource(R.string.stat_no_competitor), stats.noCompetitor, stringResource(R.string.stat_no_competitor_hint)) { showBucket(RankBucket.NoCompetitor) } }
        item { StatRow(stringResource(R.string.stat_unavailable), stats.unavailable, stringResource(R.string.stat_unavailable_hint)) { showBucket(RankBucket.Unavailable) } }
        item { StatRow(stringResource(R.string.stat_section_needs_update), stats.needsFix, null) { showBucket(RankBucket.Worse3) } }
        item { StatRow(stringResource(R.string.under_cost_badge), stats.underCost, null) { vm.showUnderCost(); onShowProducts() } }
        if (categories.isNotEmpty()) {
            item { SectionTitle(stringResource(R.string.dashboard_section_categories)) }
            items(categories, key = { "cat:" + it.category }) { c ->
                CategoryRow(c) { vm.showCategory(c.category); onShowProducts() }
            }
        }
        if (competitors.isNotEmpty()) {
            item { SectionTitle(stringResource(R.string.dashboard_section_competitors)) }
            items(competitors.take(5), key = { "comp:" + it.externalId }) { c ->
                CompetitorRow(c, onOpen = { onOpenCompetitor(c.externalId) }, onCompare = null)
            }
        }
    }
}

private fun LazyListScope.rankStats(stats: ShopStats, onBucket: (RankBucket) -> Unit) {
    item { StatRow(stringResource(R.string.stat_rank_one_short), stats.rankOne, stringResource(R.string.stat_rank_one_hint)) { onBucket(RankBucket.RankOne) } }
    item { StatRow(stringResource(R.string.stat_rank_two), stats.rankTwo, stringResource(R.string.stat_rank_two_hint)) { onBucket(RankBucket.RankTwo) } }
    item { StatRow(stringResource(R.string.stat_rank_three), stats.rankThree, stringResource(R.string.stat_rank_mid_hint)) { onBucket(RankBucket.RankThree) } }
    item { StatRow(stringResource(R.string.stat_rank_four), stats.rankFour, stringResource(R.string.stat_rank_mid_hint)) { onBucket(RankBucket.RankFour) } }
    item { StatRow(stringResource(R.string.stat_rank_5_10), stats.rank5to10, stringResource(R.string.stat_rank_5_10_hint)) { onBucket(RankBucket.R5to10) } }
    item { StatRow(stringResource(R.string.stat_rank_10_plus), stats.rank10plus, stringResource(R.string.stat_rank_10_plus_hint)) { onBucket(RankBucket.R10plus) } }
}

@Composable
private fun SectionTitle(text: String) {
    Text(
        text,
        modifier = Modifier.padding(top = Space.md),
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold,
    )
}

/** One count; tapping it (when [onClick] is given) shows the matching products. */
@Composable
private fun StatRow(label: String, value: Int, hint: String?, onClick: (() -> Unit)?) {
    Card(Modifier.fillMaxWidth().let { if (onClick != null) it.clickable(onClick = onClick) else it }) {
        Row(Modifier.fillMaxWidth().padding(Space.md), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(label, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
                if (hint != null) {
                    Text(hint, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            Text(value.toFa(), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun CategoryRow(c: CategoryAggregate, onClick: () -> Unit) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(Modifier.fillMaxWidth().padding(Space.md), verticalAlignment = Alignment.CenterVertically) {
            Text(c.category, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            Column(horizontalAlignment = Alignment.End) {
                Text(stringResource(R.string.x_products, c.productCount.toFa()), style = MaterialTheme.typography.bodySmall)
                Text(
                    "${stringResource(R.string.rank_one)}: ${c.rankOneCount.toFa()}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

@Composable
private fun EmptyText(text: String) {
    Box(Modifier.fillMaxWidth().padding(Space.xxxl), contentAlignment = Alignment.Center) {
        Text(
            text,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

// ── Products ──────────────────────────────────────────────────────────

@Composable
private fun ProductsTab(
    vm: ShopDetailViewModel,
    products: List<ShopProductRow>,
    loaded: Boolean,
    onOpenListing: (Long) -> Unit,
    openInTorob: (String) -> Unit,
) {
    val filters by vm.filters.collectAsState()
    val underCostOnly by vm.underCostOnly.collectAsState()
    val categories by vm.categories.collectAsState()
    var costFor by remember { mutableStateOf<ShopProductRow?>(null) }
    LazyColumn(contentPadding = PaddingValues(Space.lg), verticalArrangement = Arrangement.spacedBy(Space.sm)) {
        item { ProductFilters(vm, filters, underCostOnly, categories.map { it.category }) }
        if (loaded && products.isEmpty()) {
            item { EmptyText(stringResource(R.string.products_empty)) }
        }
        items(products, key = { it.listingId }) { p ->
            ProductRow(
                p,
                onOpen = OpenProductAction(onOpenListing, p),
                onOpenInTorob = p.webUrl?.let { OpenInTorobAction(openInTorob, it) },
                onEditPrice = EditPriceAction(vm::editInStore, p),
                onRefresh = RefreshCompetitionAction(vm, p),
                onCost = { costFor = p },
                onRemoveCost = { vm.removeCostPrice(p.listingId) },
            )
        }
    }
    costFor?.let { p -> CostPriceDialog(p, onSave = { vm.setCostPrice(p.listingId, it) }, onDismiss = { costFor = null }) }
}

@Composable
private fun ProductFilters(
    vm: ShopDetailViewModel,
    filters: Filters,
    underCostOnly: Boolean,
    categories: List<String>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(Space.xs)) {
        OutlinedTextField(
            value = filters.q,
            onValueChange = vm::setQuery,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            placeholder = { Text(stringResource(R.string.search_products)) },
        )
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(Space.xs)) {
            ChoiceMenu(
                label = stringResource(R.string.filter_sort),
                current = stringResource(filters.sort.labelRes),
                options = ProductSort.entries.map { stringResource(it.labelRes) to { vm.setSort(it) } },
            )
            ChoiceMenu(
                label = stringResource(R.string.filter_category),
                current = filters.cat ?: stringResource(R.string.filter_all),
                options = listOf(stringResource(R.string.filter_all) to { vm.setCategory(null) }) +
                    categories.map { c -> c to { vm.setCategory(c) } },
            )
            ChoiceMenu(
                label = stringResource(R.string.filter_competitor_label),
                current = stringResource(filters.bucket.labelRes),
                options = CompetitorBucket.entries.map { stringResource(it.labelRes) to { vm.setCompetitorBucket(it) } },
            )
        }
        Text(stringResource(R.string.filter_rank_label), style = MaterialTheme.typography.labelMedium)
        val setRank = remember(vm) { RankBucketSetter(vm) }
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(Space.xs)) {
            RankBucket.chipBuckets.forEach { b ->
                FilterChip(
                    selected = filters.rankBucket == b,
                    onClick = { setRank(b) },
                    label = { Text(stringResource(b.labelRes)) },
                )
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.xs)) {
            FilterChip(
                selected = underCostOnly,
                onClick = { vm.setUnderCostOnly(!underCostOnly) },
                label = { Text(stringResource(R.string.filter_under_cost)) },
            )
            val active = filters.q.isNotEmpty() || filters.cat != null || filters.bucket != CompetitorBucket.All ||
                filters.rankBucket != RankBucket.All || underCostOnly
            if (active) {
                TextButton(onClick = vm::clearFilters) { Text(stringResource(R.string.filters_clear)) }
            }
        }
    }
}

/** A labelled button showing the current choice; tapping it lists the options. */
@Composable
private fun ChoiceMenu(label: String, current: String, options: List<Pair<String, () -> Unit>>) {
    var open by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { open = true }) { Text("$label: $current", maxLines = 1) }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEach { (text, pick) ->
                DropdownMenuItem(text = { Text(text) }, onClick = { open = false; pick() })
            }
        }
    }
}

@Composable
private fun ProductRow(
    p: ShopProductRow,
    onOpen: () -> Unit,
    onOpenInTorob: (() -> Unit)?,
    onEditPrice: () -> Unit,
    onRefresh: () -> Unit,
    onCost: () -> Unit,
    onRemoveCost: () -> Unit,
) {
    var menu by remember { mutableStateOf(false) }
    Card(Modifier.fillMaxWidth().clickable(onClick = onOpen)) {
        Column(Modifier.fillMaxWidth().padding(Space.md), verticalArrangement = Arrangement.spacedBy(Space.xxs)) {
            Row(verticalAlignment = Alignment.Top) {
                Text(
                    p.name, Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
                Box {
                    IconButton(onClick = { menu = true }, modifier = Modifier.testTag("product_menu_${p.listingId}")) {
                        Icon(Icons.Default.MoreVert, null)
                    }
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        if (onOpenInTorob != null) {
                            DropdownMenuItem(text = { Text(stringResource(R.string.open_in_torob)) }, onClick = { menu = false; onOpenInTorob() })
                        }
                        DropdownMenuItem(text = { Text(stringResource(R.string.edit_price_in_store)) }, onClick = { menu = false; onEditPrice() })
                        DropdownMenuItem(text = { Text(stringResource(R.string.refresh_competition_one)) }, onClick = { menu = false; onRefresh() })
                        DropdownMenuItem(
                            text = { Text(stringResource(if (p.costPrice == null) R.string.cost_price else R.string.edit_cost_price)) },
                            onClick = { menu = false; onCost() },
                        )
                        if (p.costPrice != null) {
                            DropdownMenuItem(text = { Text(stringResource(R.string.remove_cost_price)) }, onClick = { menu = false; onRemoveCost() })
                        }
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(Space.md)) {
                Text(
                    if (p.isAvailable) "${stringResource(R.string.my_price)}: ${p.price?.let(::toman) ?: "—"}"
                    else stringResource(R.string.unavailable),
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(rankText(p.rank), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(Space.md)) {
                Text(
                    "${stringResource(R.string.lowest_price)}: ${p.lowestPrice?.let(::toman) ?: "—"}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                p.sellersCount?.let {
                    Text(
                        stringResource(R.string.sellers_count, it.toFa()),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            if (p.costPrice != null) {
                Row(horizontalArrangement = Arrangement.spacedBy(Space.md), verticalAlignment = Alignment.CenterVertically) {
                    Text("${stringResource(R.string.cost_price)}: ${toman(p.costPrice)}", style = MaterialTheme.typography.bodySmall)
                    if (p.anyCompetitorUnderCost) {
                        Text(
                            stringResource(R.string.under_cost_badge),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.error,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun rankText(rank: Int?): String = when (rank) {
    null -> stringResource(R.string.rank_unknown)
    1 -> stringResource(R.string.rank_one)
    else -> "${stringResource(R.string.filter_rank_label)} ${rank.toFa()}"
}

/** Set or edit a product's cost price; an empty or non-number entry keeps the dialog open. */
@Composable
private fun CostPriceDialog(p: ShopProductRow, onSave: (String) -> Boolean, onDismiss: () -> Unit) {
    var text by remember(p.listingId) { mutableStateOf(p.costPrice?.toString() ?: "") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(if (p.costPrice == null) R.string.cost_price else R.string.edit_cost_price)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Space.sm)) {
                Text(stringResource(R.string.cost_price_explainer), style = MaterialTheme.typography.bodySmall)
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    singleLine = true,
                    label = { Text(stringResource(R.string.cost_price_hint)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.testTag("cost_price_input"),
                )
            }
        },
        confirmButton = {
            Button(onClick = { if (onSave(text)) onDismiss() }) { Text(stringResource(R.string.confirm)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        },
    )
}

// ── Competitors ───────────────────────────────────────────────────────

@Composable
private fun CompetitorsTab(
    vm: ShopDetailViewModel,
    onCompare: (String) -> Unit,
    onOpenCompetitor: (String) -> Unit,
) {
    val competitors by vm.competitors.collectAsState()
    val sort by vm.competitorSort.collectAsState()
    LazyColumn(contentPadding = PaddingValues(Space.lg), verticalArrangement = Arrangement.spacedBy(Space.sm)) {
        item {
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(Space.xs)) {
                CompetitorSort.entries.forEach { s ->
                    FilterChip(
                        selected = sort == s,
                        onClick = { vm.setCompetitorSort(s) },
                        label = { Text(stringResource(s.labelRes)) },
                    )
                }
            }
        }
        if (competitors.isEmpty()) {
            item { EmptyText(stringResource(R.string.competitors_empty)) }
        } else {
            item {
                Text(
                    stringResource(R.string.competitor_count_summary, competitors.size.toFa()),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        items(competitors, key = { it.externalId }) { c ->
            CompetitorRow(c, onOpen = { onOpenCompetitor(c.externalId) }, onCompare = { onCompare(c.externalId) })
        }
    }
}

@Composable
private fun CompetitorRow(c: CompetitorAggregate, onOpen: () -> Unit, onCompare: (() -> Unit)?) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onOpen)) {
        Row(Modifier.fillMaxWidth().padding(Space.md), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(Space.xxs)) {
                Text(
                    c.displayName ?: c.externalId,
                    style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                c.city?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                Row(horizontalArrangement = Arrangement.spacedBy(Space.md)) {
                    Text(stringResource(R.string.x_shared_products, c.sharedProducts.toFa()), style = MaterialTheme.typography.bodySmall)
                    Text(
                        stringResource(R.string.x_cheaper, c.cheaperCount.toFa()),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
            if (onCompare != null) {
                TextButton(onClick = onCompare) { Text(stringResource(R.string.compare_action)) }
            }
        }
    }
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
}
