/*
 * Drives an admin screen that loads a server-side queue of products and processes it one product
 * at a time, storing each in the local database and pushing it back through the catalog sync.
 * loadQueue fills the shared state flow with up to 200 queue items. startBatchSync walks those
 * items, reports progress in the same state and reloads the queue when done. Each item goes
 * through syncSingleProduct: product upsert, seller fetch, shop lookup or insert, listing upsert,
 * then one push keyed by a chosen seller's shop. stopBatchSync cancels the running job and clears
 * the progress fields.
 */
package com.jalvolix.torob.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.jalvolix.torob.App
import com.jalvolix.torob.account.api.AdminSyncProductQueueItemDto
import com.jalvolix.torob.data.api.parsedPrice
import com.jalvolix.torob.data.api.shopIdString
import com.jalvolix.torob.data.db.ProductEntity
import com.jalvolix.torob.data.db.ShopEntity
import com.jalvolix.torob.util.CategoryExtractor
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class AdminSyncViewModel(private val app: App) : ViewModel() {

    class Factory(private val app: App) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = AdminSyncViewModel(app) as T
    }

    private val _state = MutableStateFlow(AdminSyncState())
    val state: StateFlow<AdminSyncState> = _state.asStateFlow()

    val captchaEvents: SharedFlow<Long> = app.refreshManager.captchaEvents

    /**
     * Holds the running batch so stopBatchSync can cancel it; null before any batch and after a
     * stop.
     */
    private var batchJob: Job? = null

    /**
     * Loads at construction so the queue is already filling when the screen first observes state.
     */
    init {
        loadQueue()
    }

    fun loadQueue() {
        viewModelScope.launch {
            // A failed load keeps the previous items and only sets the error, falling back to a
            // fixed message when the exception has none; totalCount is the number of items
            // received, not a server-side total.
            _state.value = _state.value.copy(isLoading = true, error = null)
            runCatching { app.accountApi.adminSyncQueue(limit = 200) }
                .onSuccess { resp ->
                    _state.value = _state.value.copy(
                        isLoading = false,
                        items = resp.items,
                        totalCount = resp.items.size
                    )
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(
                        isLoading = false,
                        error = e.message ?: "خطا در دریافت لیست صف محصولات"
                    )
                }
        }
    }

    fun startBatchSync() {
        if (_state.value.isBatchRunning) return
        batchJob = viewModelScope.launch {
            // Iterates a snapshot taken at launch, so a queue reload during the run does not
            // change which items are processed.
            val items = _state.value.items
            // An empty queue returns before isBatchRunning is set, so the UI never enters the
            // running state.
            if (items.isEmpty()) return@launch

            _state.value = _state.value.copy(isBatchRunning = true, processedCount = 0, currentIndex = 0)

            for (idx in items.indices) {
                // Checked between items, so a cancel takes effect before the next product starts.
                if (!isActive) break
                val item = items[idx]
                _state.value = _state.value.copy(currentIndex = idx, currentProductKey = item.productRandomKey)
                // A failing product is swallowed and the loop moves on; processedCount becomes idx
                // + 1 only on success, e.g. items 0 and 1 succeed and 2 fails, so it stays 2 until
                // item 3 succeeds and sets 4.
                runCatching { syncSingleProduct(item) }
                    .onSuccess { _state.value = _state.value.copy(processedCount = idx + 1) }
            }

            _state.value = _state.value.copy(isBatchRunning = false, currentProductKey = null)
            loadQueue()
        }
    }

    fun stopBatchSync() {
        batchJob?.cancel()
        batchJob = null
        // Resets the flags immediately instead of waiting for the cancelled coroutine's own
        // cleanup.
        _state.value = _state.value.copy(isBatchRunning = false, currentProductKey = null)
    }

    private suspend fun syncSingleProduct(item: AdminSyncProductQueueItemDto) {
        val api = app.api
        val shopDao = app.database.shopDao()
        val productDao = app.database.productDao()
        val listingDao = app.database.listingDao()
        val catalogSync = app.catalogSync

        val productRandomKey = item.productRandomKey

        val productId = productDao.upsertCanonical(
            ProductEntity(
                randomKey = productRandomKey,
                name = item.productName,
                category = CategoryExtractor.extract(item.productName),
                imageUrl = item.imageUrl?.takeIf { it.isNotBlank() }
            )
        )

        // A zero id is treated as no usable product row, so the item ends without fetching
        // sellers.
        if (productId == 0L) return

        val sellers = api.fetchSellers(productRandomKey)

        data class ParsedSeller(val shopRowId: Long, val price: Long?, val available: Boolean)

        val parsedSellers = mutableListOf<ParsedSeller>()
        for (dto in sellers) {
            // Sellers lacking a shop id or an offer key are skipped entirely and cannot be picked
            // for the push.
            val shopExtId = dto.shopIdString() ?: continue
            val offerKey = dto.prk ?: continue

            var shopId = shopDao.byExternalId(shopExtId)?.id
            if (shopId == null) {
                val name = dto.shopName.orEmpty().takeIf { it.isNotBlank() } ?: "فروشگاه $shopExtId"
                val insertedId = shopDao.insertIgnore(
                    ShopEntity(
                        externalId = shopExtId,
                        displayName = name,
                        domain = dto.shopName2,
                        url = "https://torob.com/shop/$shopExtId/",
                        importLevel = 0
                    )
                )
                // An ignored insert yields no id, so look the existing row up instead
                shopId = if (insertedId > 0) insertedId else shopDao.byExternalId(shopExtId)?.id ?: continue
            }

            listingDao.upsertListing(
                shopId = shopId,
                productId = productId,
                prk = offerKey,
                price = dto.parsedPrice(),
                priceText = dto.priceText,
                isAvailable = dto.availability
            )

            parsedSellers.add(
                ParsedSeller(
                    shopRowId = shopId,
                    price = dto.parsedPrice(),
                    available = dto.availability
                )
            )
        }

        // Picks the lowest price among available sellers, e.g. 900 unavailable, 1200 and 1000
        // available gives the 1000 seller; with none qualifying it falls back to the first parsed
        // seller, and with no parsed sellers nothing is pushed.
        val cheapest = parsedSellers
            .filter { it.available && it.price != null }
            .sortedBy { it.price!! }
            .firstOrNull()

        // The product goes to the server as one chunk: the cheapest seller's listing as the shop's
        // own row, every other seller's listing as a competitor row.
        (cheapest ?: parsedSellers.firstOrNull())?.let { catalogSync.pushProductChunk(it.shopRowId, productId) }
    }
}
