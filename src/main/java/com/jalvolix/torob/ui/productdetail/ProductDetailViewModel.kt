package com.jalvolix.torob.ui.productdetail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.jalvolix.torob.App
import com.jalvolix.torob.data.db.ListingEntity
import com.jalvolix.torob.data.db.ProductEntity
import com.jalvolix.torob.data.db.ProductSellerRow
import com.jalvolix.torob.domain.refresh.RefreshJob
import com.jalvolix.torob.domain.refresh.RefreshState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Backs the product screen for one listing: the listing, its linked product, the sellers
 * resolved through the product's `randomKey`, and the state of the shop's competition refresh.
 */
class ProductDetailViewModel(private val app: App, private val listingId: Long) : ViewModel() {

    private val listing = app.database.listingDao().observeById(listingId)
    /**
     * Listing updates that keep the same productId don't restart the product query; flatMapLatest
     * drops the old query when the id changes.
     */
    private val product = listing.map { it?.productId }.distinctUntilChanged()
        .flatMapLatest { id -> if (id == null) flowOf(null) else app.database.productDao().observeById(id) }

    /**
     * Sellers are looked up from the product's randomKey in a separate collector, so the lookup
     * doesn't hold back listing and product updates.
     */
    private val sellersFlow = MutableStateFlow<List<ProductSellerRow>>(emptyList())
    init {
        viewModelScope.launch {
            // Sellers are fetched again only when the key changes; a null key clears the list.
            // This collector runs for the whole viewModelScope, with or without subscribers.
            product.map { it?.randomKey }.distinctUntilChanged().collect { key ->
                sellersFlow.value = if (key == null) emptyList() else app.catalogRepository.productSellers(key)
            }
        }
    }

    /**
     * The upstream stays active for 5 s after the last subscriber leaves, so a quick resubscribe
     * doesn't restart it.
     */
    val ui: StateFlow<ProductDetailUiState> = combine(
        listing, product, sellersFlow, app.refreshManager.states,
    ) { l, p, sellers, states ->
        ProductDetailUiState(
            listing = l, product = p, sellers = sellers,
            // refresh state of this listing's shop; Idle when there is none.
            refreshState = l?.let { states[it.shopId] } ?: RefreshState.Idle,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ProductDetailUiState())

    /** Raises the shop's import level to 3 and starts a competition refresh for this listing. */
    fun refreshCompetition() {
        viewModelScope.launch {
            // ui.value holds no listing until the combined flow has a subscriber and has emitted,
            // so the listing is read from the database instead; if it no longer exists, nothing is
            // changed or started.
            val l = ui.value.listing ?: app.database.listingDao().byId(listingId) ?: return@launch
            app.database.shopDao().setImportLevel(l.shopId, 3)
            app.refreshManager.startJob(l.shopId, RefreshJob.Competition(listOf(listingId)))
        }
    }

    companion object {
        fun factory(app: App, listingId: Long): ViewModelProvider.Factory = viewModelFactory {
            initializer { ProductDetailViewModel(app, listingId) }
        }
    }
}
