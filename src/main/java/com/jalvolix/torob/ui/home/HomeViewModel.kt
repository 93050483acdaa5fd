package com.jalvolix.torob.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalvolix.torob.account.ImportGate
import com.jalvolix.torob.account.store.AccountState
import com.jalvolix.torob.analytics.EventTracker
import com.jalvolix.torob.analytics.importStarted
import com.jalvolix.torob.analytics.shopAdded
import com.jalvolix.torob.analytics.shopArchived
import com.jalvolix.torob.analytics.shopRefreshed
import com.jalvolix.torob.analytics.shopSetMain
import com.jalvolix.torob.analytics.shopUnsetMain
import com.jalvolix.torob.catalog.CatalogDomainMatchDto
import com.jalvolix.torob.catalog.CatalogRepository
import com.jalvolix.torob.catalog.LeadSuggestionDto
import com.jalvolix.torob.data.api.TorobUrl
import com.jalvolix.torob.data.db.ShopDao
import com.jalvolix.torob.data.db.ShopEntity
import com.jalvolix.torob.domain.refresh.GateAction
import com.jalvolix.torob.domain.refresh.RefreshManager
import com.jalvolix.torob.domain.refresh.RefreshState
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.launch

class HomeViewModel(
    private val shopDao: ShopDao,
    private val refreshManager: RefreshManager,
    private val events: EventTracker? = null,
    private val catalogRepo: CatalogRepository? = null,
    private val importGate: ImportGate? = null,
) : ViewModel() {

    /** Non-null when the last add failed, else null. */
    private val addErrorState = MutableStateFlow<String?>(null)

    /**
     * Several shops matched the searched domain. Non-empty while the owner has to pick one;
     * [pickDomainMatch] imports the picked shop.
     */
    private val domainMatchesState = MutableStateFlow<List<CatalogDomainMatchDto>>(emptyList())

    /**
     * Suggested next shop to add. Set by [checkLeadSuggestion]; cleared on accept or decline.
     */
    private val leadSuggestionState = MutableStateFlow<LeadSuggestionDto?>(null)

    /** One-shot signal that a requested quick fetch couldn't run on the server. */
    private val _quickFetchUnavailable = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * tryEmit never suspends. With no collector the signal is lost, and a second signal sent
     * before the collector takes the first is dropped.
     */
    val quickFetchUnavailable: SharedFlow<Unit> = _quickFetchUnavailable.asSharedFlow()

    /** Id of the shop just added (or re-opened), for navigation. One-shot. */
    private val _addedShopNav = MutableSharedFlow<Long>(extraBufferCapacity = 1)
    val addedShopNav: SharedFlow<Long> = _addedShopNav.asSharedFlow()

    /** True while the domain search is in flight. */
    val searchingDomain = MutableStateFlow(false)

    /** A domain search returned zero matches. Emits the searched domain string. */
    private val _domainNotFound = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val domainNotFound: SharedFlow<String> = _domainNotFound.asSharedFlow()

    /**
     * Without an import gate, a single default account is emitted so the combine below is not
     * stalled. Every row's locked flag is then forced to false.
     */
    private val accountFlow: Flow<AccountState> =
        importGate?.account ?: flowOf(AccountState(null, null, null, 0L))

    /**
     * combine emits nothing until every source has emitted once. WhileSubscribed(5_000) keeps the
     * upstream alive for 5 seconds after the last collector leaves, so a brief unsubscribe, such
     * as a configuration change, does not restart the database queries.
     */
    val ui: StateFlow<HomeUiState> = combine(
        shopDao.observeAll(),
        refreshManager.states,
        addErrorState,
        shopDao.observeArchivedCount(),
    ) { entities, refreshMap, addError, archivedCount ->
        val shops = entities.map { entity ->
            ShopRow(
                shop = entity,
                state = refreshMap[entity.id] ?: RefreshState.Idle,
            )
        }.sortedBy { row ->
            val needsAttention = row.state is RefreshState.Running ||
                row.state is RefreshState.Queued ||
                row.state is RefreshState.CaptchaRequired ||
                row.state is RefreshState.Paused
            // Lower keys sort first: rows with an active, queued, paused or CAPTCHA-blocked job,
            // then the owner's shop, then fully imported shops (level 3 or more), then the rest.
            // sortedBy is stable, so rows within one bucket keep the order observeAll emits.
            when {
                needsAttention -> 0
                row.shop.isMine -> 1
                row.shop.importLevel >= 3 -> 2
                else -> 3
            }
        }
        HomeUiState(shops, archivedCount, addError)
    }.combine(accountFlow) { state, _ ->
        // Overlay the import gate's lock onto every shop row; re-evaluated whenever the account changes.
        state.copy(shops = state.shops.map { row ->
            row.copy(locked = importGate?.locked(row.shop.externalId, row.needsFullImport) ?: false)
        })
    }.combine(domainMatchesState) { state, matches ->
        state.copy(domainMatches = matches)
    }.combine(leadSuggestionState) { state, suggestion ->
        state.copy(leadSuggestion = suggestion)
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = HomeUiState(),
    )

    init {
        // This runs once per ViewModel instance and does nothing when there is no catalog backend.
        viewModelScope.launch { catalogRepo?.syncMyShops() }
    }

    /** Shop awaiting a CAPTCHA solve (drives the dialog). */
    val captchaEvents: SharedFlow<Long> = refreshManager.captchaEvents

    /** True once the owner enabled no-delay mode. */
    val noDelay: StateFlow<Boolean> = refreshManager.noDelay

    /** Owner confirmed the optional no-delay mode. */
    fun enableNoDelay() = refreshManager.enableNoDelay()

    /**
     * Instant server-side re-fetch of a shop. Signals [quickFetchUnavailable] when there is no
     * catalog backend or the server fetch didn't succeed.
     */
    fun quickFetch(shop: ShopEntity) {
        if (catalogRepo == null) {
            _quickFetchUnavailable.tryEmit(Unit)
            return
        }
        viewModelScope.launch {
            // A gate refusal and a failed fetch produce the same signal.
            if (!serverFetchGated(shop)) {
                _quickFetchUnavailable.tryEmit(Unit)
            }
        }
    }

    /**
     * Fetches [shop] from the server and stores it. When the server has the shop, the import gate
     * must permit it first. Returns true if something was stored.
     */
    private suspend fun serverFetchGated(shop: ShopEntity): Boolean {
        val repo = catalogRepo ?: return false
        // A failed summary call counts as "not on the server". The gate is then skipped and the
        // fetch is still tried.
        val summary = runCatching { repo.summary(shop.externalId) }.getOrNull()
        if (summary != null && summary.available) {
            val gate = importGate
            // The gate is consulted only when the server reports the shop as available. A refusal
            // stops the fetch and returns false.
            if (gate != null && !gate.permit(shop.externalId, true)) return false
        }
        // Both an exception and a null result from fetchAndStore mean nothing was stored.
        return runCatching { repo.fetchAndStore(shop.externalId, shop.isMine) }.getOrNull() != null
    }

    /** Re-fetch an existing shop's vitrine. */
    fun refresh(shopId: Long) {
        viewModelScope.launch {
            // The analytics event needs the row, but the refresh starts even when the row is
            // missing.
            shopDao.byId(shopId)?.let { shop -> events?.shopRefreshed(shop.externalId, shop.displayName) }
            refreshManager.start(shopId, GateAction.Refresh)
        }
    }

    /** Start a full import for a shop (level 3). */
    fun fullImport(shop: ShopEntity) {
        events?.importStarted(shop.externalId, shop.displayName)
        viewModelScope.launch {
            // The import level is persisted before the job is started.
            shopDao.setImportLevel(shop.id, 3)
            refreshManager.start(shop.id, GateAction.Import)
        }
    }

    fun pause(shopId: Long) = refreshManager.pause(shopId)
    fun resume(shopId: Long) = refreshManager.resume(shopId)

    /** Discard progress and restart the shop's job from scratch. */
    fun restartFresh(shopId: Long) {
        viewModelScope.launch {
            val shop = shopDao.byId(shopId)
            val action = when {
                shop == null -> GateAction.Refresh
                // A missing row, or a level-3 shop with a non-zero product count, is refreshed.
                // Anything else, including a null count, gets a full import.
                shop.importLevel >= 3 && (shop.totalProducts ?: 0) != 0 -> GateAction.Refresh
                else -> GateAction.Import
            }
            refreshManager.restartFresh(shopId, action)
        }
    }

    /**
     * This leaves the lead suggestion and searchingDomain untouched.
     */
    fun resetAddState() {
        addErrorState.value = null
        domainMatchesState.value = emptyList()
    }

    /**
     * Asks the server for a suggested next shop to add and exposes it for the banner.
     * No-op when catalogRepo is null.
     */
    fun checkLeadSuggestion() {
        val repo = catalogRepo ?: return
        viewModelScope.launch {
            leadSuggestionState.value = repo.leadSuggestion()
        }
    }

    /** Import the suggested shop (owner tapped the banner's add action). Clears the banner. */
    fun acceptLeadSuggestion(s: LeadSuggestionDto) {
        // The banner is cleared synchronously, before the claim and the import run.
        leadSuggestionState.value = null
        viewModelScope.launch {
            catalogRepo?.claimLeadSuggestion(s.leadId)
            val storeName = s.displayName.ifBlank { "فروشگاه ${s.externalId}" }
            val url = "https://torob.com/shop/${s.externalId}/"
            addResolved(s.externalId, storeName, url)
        }
    }

    /** Decline the suggestion for now. Clears the banner. */
    fun declineLeadSuggestion() {
        leadSuggestionState.value = null
    }

    /**
     * Add a shop from a Torob URL. Sets an error when the URL isn't a valid Torob shop address.
     */
    fun addShop(rawUrl: String) {
        viewModelScope.launch {
            val parsed = TorobUrl.parse(rawUrl)
            if (parsed == null) {
                addErrorState.value = "آدرس وارد شده برای ترب معتبر نیست."
                return@launch
            }
            // Show the slug as a placeholder name.
            val placeholder = parsed.slugName ?: "فروشگاه ${parsed.externalId}"
            // The raw input is stored as the vitrine URL, not a normalized form.
            addResolved(parsed.externalId, placeholder, rawUrl)
        }
    }

    /**
     * Add a shop by its **domain**. One match imports immediately; several matches are exposed
     * for the owner to pick from; no match emits [domainNotFound].
     */
    fun addByDomain(rawDomain: String) {
        val repo = catalogRepo ?: run {
            addErrorState.value = "این قابلیت الان در دسترس نیست."
            return
        }
        // Whitespace-only input is rejected without searching.
        val domain = rawDomain.trim()
        if (domain.isBlank()) {
            addErrorState.value = "دامنه\u200cی فروشگاه را وارد کنید."
            return
        }
        viewModelScope.launch {
            addErrorState.value = null
            searchingDomain.value = true
            val result = repo.shopsByDomain(domain)
            // The flag is reset before the result is handled, so it is already false when the
            // picker or the not-found event appears.
            searchingDomain.value = false
            result.onSuccess { matches ->
                when {
                    matches.isEmpty() -> {
                        // No shop found for this domain — notify via event.
                        _domainNotFound.tryEmit(domain)
                    }

                    // A single match is imported directly, with no picker shown.
                    matches.size == 1 -> pickDomainMatch(matches.first())
                    else -> domainMatchesState.value = matches
                }
            }.onFailure {
                addErrorState.value = "جستجو ناموفق بود. اتصال را بررسی کنید و دوباره تلاش کنید."
            }
        }
    }

    /** Import the shop the owner picked from the domain matches (or the single match), then
     *  dismiss the picker. */
    fun pickDomainMatch(m: CatalogDomainMatchDto) {
        domainMatchesState.value = emptyList()
        viewModelScope.launch {
            val name = m.displayName.ifBlank { "فروشگاه ${m.externalId}" }
            val url = m.url.ifBlank { "https://torob.com/shop/${m.externalId}/" }
            addResolved(m.externalId, name, url)
        }
    }

    private suspend fun addResolved(externalId: String, name: String, url: String) {
        // Shops are deduplicated by externalId. Re-adding an existing shop never inserts a second
        // row.
        val existing = shopDao.byExternalId(externalId)
        if (existing != null) {
            // Already in the list: un-archive it; if it was imported before just open it,
            // otherwise start its first import.
            if (existing.isArchived) shopDao.setArchived(existing.id, false)
            // A non-zero level means the shop was imported before, so it is only reopened.
            if (existing.importLevel != 0) {
                _addedShopNav.tryEmit(existing.id)
                return
            }
            shopDao.setImportLevel(existing.id, 1)
            events?.shopAdded(existing.externalId, existing.displayName)
            catalogRepo?.trackShopOnServer(existing.externalId, existing.isMine)
            // Navigation is emitted before any fetch, so the shop screen opens while data is still
            // loading.
            _addedShopNav.tryEmit(existing.id)
            // Try the server fetch first; fall back to a local refresh.
            val fresh = shopDao.byId(existing.id) ?: run {
                refreshManager.start(existing.id)
                return
            }
            // When the server stored the shop, no local refresh is started.
            if (serverFetchGated(fresh)) return
            refreshManager.start(existing.id)
            return
        }

        // It's your own shop if you have no shop yet.
        val isMine = shopDao.countReal() == 0
        val id = shopDao.insert(
            ShopEntity(
                externalId = externalId,
                displayName = name,
                url = url,
                isMine = isMine,
                importLevel = 1,
            ),
        )
        events?.shopAdded(externalId, name)
        catalogRepo?.trackShopOnServer(externalId, isMine)

        // As above, the user navigates before fetching. A missing row after insert falls back to a
        // local refresh.
        _addedShopNav.tryEmit(id)

        // Try the server fetch first; fall back to a local refresh.
        val brandNew = shopDao.byId(id) ?: run {
            refreshManager.start(id)
            return
        }
        if (serverFetchGated(brandNew)) return
        refreshManager.start(id)
    }

    fun archiveShop(shopId: Long) {
        viewModelScope.launch {
            val shop = shopDao.byId(shopId)
            if (shop != null) {
                events?.shopArchived(shop.externalId, shop.displayName)
            }
            // Only hide it — its data is kept. Stop any running refresh first.
            refreshManager.stop(shopId)
            shopDao.setArchived(shopId, true)
            // Mirror the archive on the server.
            if (shop != null) {
                // The server is updated only when the row existed locally.
                catalogRepo?.setArchivedOnServer(shop.externalId, true)
            }
        }
    }

    /** Toggle "my shop" for a shop. */
    fun setAsMyShop(shopId: Long) {
        viewModelScope.launch {
            val shop = shopDao.byId(shopId) ?: return@launch
            if (shop.isMine) {
                // Clear it
                shopDao.setMyShop(0)
                events?.shopUnsetMain(shop.externalId, shop.displayName)
                // Mirror the change on the server.
                catalogRepo?.setMineOnServer(shop.externalId, false)
            } else {
                // Set it as main shop
                shopDao.setMyShop(shopId)
                events?.shopSetMain(shop.externalId, shop.displayName)
                // Mirror the change on the server.
                catalogRepo?.setMineOnServer(shop.externalId, true)
            }
        }
    }
}
