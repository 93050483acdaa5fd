/*
 * Builds the home screen's HomeViewModel, taking the shop DAO, refresh manager, event tracker,
 * catalog repository and import gate from App.
 */
package com.jalvolix.torob.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.jalvolix.torob.App

class HomeViewModelFactory(private val app: App) : ViewModelProvider.Factory {
    /**
     * The modelClass argument is never checked; each call builds a new HomeViewModel and casts it
     * to T.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        HomeViewModel(
            app.database.shopDao(), app.refreshManager, app.eventTracker,
            app.catalogRepository, app.importGate,
        ) as T
}
