/*
 * Exposes archived shops as observable UI state and lets the user restore or permanently delete
 * one. Each action updates the local database first, then mirrors the change to the server when a
 * catalog repository is present.
 */
package com.jalvolix.torob.ui.archived

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.jalvolix.torob.App
import com.jalvolix.torob.catalog.CatalogRepository
import com.jalvolix.torob.data.db.ShopDao

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ArchivedViewModel(private val shopDao: ShopDao, private val catalogRepo: CatalogRepository? = null) : ViewModel() {

    /**
     * Starts empty; collecting the database flow stops five seconds after the last subscriber
     * leaves, so short configuration changes keep it running.
     */
    val ui: StateFlow<ArchivedUiState> =
        shopDao.observeArchived()
            .map { ArchivedUiState(it) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ArchivedUiState())

    fun unarchive(shopId: Long) {
        viewModelScope.launch {
            val shop = shopDao.byId(shopId)
            shopDao.setArchived(shopId, false)
            // Skipped when the shop was missing or no repository was supplied; the local update
            // has already happened.
            shop?.let { catalogRepo?.setArchivedOnServer(it.externalId, false) }
        }
    }

    fun deleteForever(shopId: Long) {
        viewModelScope.launch {
            // Read before deleting, because the row and its externalId are gone afterwards.
            val shop = shopDao.byId(shopId)
            shopDao.delete(shopId)
            shop?.let { catalogRepo?.untrackOnServer(it.externalId) }
        }
    }

    companion object {
        fun factory(app: App): ViewModelProvider.Factory = viewModelFactory {
            initializer { ArchivedViewModel(app.database.shopDao(), app.catalogRepository) }
        }
    }
}
