package com.jalvolix.torob.ui.shopdetail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.jalvolix.torob.App
import com.jalvolix.torob.analytics.storeEditOpened
import com.jalvolix.torob.analytics.storeEditUnsupported
import com.jalvolix.torob.catalog.StoreLinkResolver
import com.jalvolix.torob.data.db.CategoryAggregate
import com.jalvolix.torob.data.db.CompetitorAggregate
import com.jalvolix.torob.data.db.ShopEntity
import com.jalvolix.torob.data.db.ShopProductRow
import com.jalvolix.torob.data.db.ShopStats
import com.jalvolix.torob.domain.refresh.RefreshJob
import com.jalvolix.torob.domain.refresh.RefreshState
import com.jalvolix.torob.util.toAsciiDigits
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Backs one shop's page: the overview counts, categories and competitors computed from the stored
 * listings, the filtered product list, cost prices, the store edit link and competition refreshes.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class ShopDetailViewModel(private val app: App, val shopId: Long) : ViewModel() {

    private val shopDao = app.database.shopDao()
    private val listingDao = app.database.listingDao()

    val shop: StateFlow<ShopEntity?> = shopDao.observeById(shopId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** Null until the stored listings have been read. */
    val stats: StateFlow<ShopStats?> = shopDao.observeStats(shopId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    val categories: StateFlow<List<CategoryAggregate>> = shopDao.observeCategories(shopId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private val _competitorSort = MutableStateFlow(CompetitorSort.Shared)
    val competitorSort: StateFlow<CompetitorSort> = _competitorSort.asStateFlow()

    /** Competitors by shared products (the DAO's order), by cheaper count, or by name. */
    val competitors: StateFlow<List<CompetitorAggregate>> =
        combine(shopDao.observeTopCompetitors(shopId), _competitorSort) { list, sort ->
            when (sort) {
                CompetitorSort.Shared -> list.sortedByDescending { it.sharedProducts }
                CompetitorSort.Cheaper -> list.sortedByDescending { it.cheaperCount }
                CompetitorSort.Name -> list.sortedBy { it.displayName.orEmpty() }
            }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private val _filters = MutableStateFlow(
        Filters(q = "", sort = ProductSort.Rank, cat = null, bucket = CompetitorBucket.All, rankBucket = RankBucket.All),
    )
    internal val filters: StateFlow<Filters> = _filters.asStateFlow()

    private val _underCostOnly = MutableStateFlow(false)
    val underCostOnly: StateFlow<Boolean> = _underCostOnly.asStateFlow()

    /** Null until the first filtered list arrives. */
    val products: StateFlow<List<ShopProductRow>?> = combine(_filters, _underCostOnly) { f, u -> f to u }
        .flatMapLatest { (f, u) ->
            listingDao.observeFiltered(shopId, f.q, f.cat, f.sort.key, u, f.bucket.key, f.rankBucket.key)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    val refreshState: StateFlow<RefreshState> = app.refreshManager.states
        .map { it[shopId] ?: RefreshState.Idle }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), RefreshState.Idle)

    private val _storeEditUrls = MutableSharedFlow<String>(extraBufferCapacity = 1)
    /** Store edit pages to open, one per resolved request. */
    val storeEditUrls: SharedFlow<String> = _storeEditUrls.asSharedFlow()

    private val _storeEditUnsupported = MutableStateFlow(false)
    /** True while the "editing not supported" dialog should show. */
    val storeEditUnsupported: StateFlow<Boolean> = _storeEditUnsupported.asStateFlow()

    fun setQuery(q: String) = _filters.update { it.copy(q = q) }
    fun setSort(sort: ProductSort) = _filters.update { it.copy(sort = sort) }
    fun setCategory(cat: String?) = _filters.update { it.copy(cat = cat) }
    fun setCompetitorBucket(bucket: CompetitorBucket) = _filters.update { it.copy(bucket = bucket) }
    fun setRankBucket(rankBucket: RankBucket) = _filters.update { it.copy(rankBucket = rankBucket) }
    fun setUnderCostOnly(on: Boolean) { _underCostOnly.value = on }
    fun setCompetitorSort(sort: CompetitorSort) { _competitorSort.value = sort }

    fun clearFilters() {
        _filters.value = Filters(q = "", sort = _filters.value.sort, cat = null, bucket = CompetitorBucket.All, rankBucket = RankBucket.All)
        _underCostOnly.value = false
    }

    /** A tapped overview stat: shows only the products of that rank bucket (other filters cleared). */
    fun showBucket(rankBucket: RankBucket) {
        clearFilters()
        setRankBucket(rankBucket)
    }

    /** A tapped under-cost stat: shows only the products a competitor sells below cost. */
    fun showUnderCost() {
        clearFilters()
        _underCostOnly.value = true
    }

    /** A tapped category: shows only that category's products. */
    fun showCategory(cat: String) {
        clearFilters()
        setCategory(cat)
    }

    /**
     * Saves a cost price typed in toman like the prices (Persian or Latin digits, group separators
     * allowed). Returns false, saving nothing, for an empty or non-number entry.
     */
    fun setCostPrice(listingId: Long, input: String): Boolean {
        val toman = input.trim().toAsciiDigits()
            .filterNot { it == ',' || it == '٬' }
            .toLongOrNull() ?: return false
        viewModelScope.launch { listingDao.setCostPrice(listingId, toman) }
        return true
    }

    fun removeCostPrice(listingId: Long) {
        viewModelScope.launch { listingDao.setCostPrice(listingId, null) }
    }

    /** Finds the store's own edit page for a product; opens it, or shows the unsupported dialog. */
    fun editInStore(randomKey: String) {
        viewModelScope.launch {
            val s = shopDao.byId(shopId) ?: return@launch
            when (val outcome = app.storeLinkResolver.resolve(s.externalId, randomKey)) {
                is StoreLinkResolver.Outcome.Resolved -> {
                    app.eventTracker.storeEditOpened(s.externalId, s.displayName)
                    _storeEditUrls.emit(outcome.storeEditUrl)
                }
                else -> {
                    app.eventTracker.storeEditUnsupported(s.externalId, s.displayName)
                    _storeEditUnsupported.value = true
                }
            }
        }
    }

    fun dismissStoreEditUnsupported() { _storeEditUnsupported.value = false }

    /** Refreshes the sellers and ranks of the given listings only. */
    fun refreshCompetitionFor(listingIds: List<Long>) {
        app.refreshManager.startJob(shopId, RefreshJob.Competition(listingIds))
    }

    fun refreshCompetitionAll() {
        app.refreshManager.startJob(shopId, RefreshJob.CompetitionAll)
    }

    fun refreshProductsOnly() {
        app.refreshManager.startJob(shopId, RefreshJob.ProductsOnly)
    }

    companion object {
        fun factory(app: App, shopId: Long): ViewModelProvider.Factory =
            viewModelFactory { initializer { ShopDetailViewModel(app, shopId) } }
    }
}
