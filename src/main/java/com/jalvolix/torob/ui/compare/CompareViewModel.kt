/*
 * Builds the compare screen's state. init reads the competitor shop and one comparison snapshot
 * into private mutable flows. `ui` combines these with the live own-shop row, then overlays busy
 * flags from the refresh manager. The upstream flows stay collected while the screen observes `ui`
 * and for five seconds after the last collector leaves.
 */
package com.jalvolix.torob.ui.compare

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.jalvolix.torob.App
import com.jalvolix.torob.analytics.compareOpened
import com.jalvolix.torob.data.db.CompareRow
import com.jalvolix.torob.data.db.ShopEntity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class CompareViewModel(
    private val app: App,
    private val myShopId: Long,
    private val competitorExternalId: String,
) : ViewModel() {

    private val myShopFlow = app.database.shopDao().observeById(myShopId)
    private val competitorFlow = MutableStateFlow<ShopEntity?>(null)
    private val sharedState = MutableStateFlow<List<CompareRow>>(emptyList())
    private val onlyMineState = MutableStateFlow<List<CompareRow>>(emptyList())
    private val onlyTheirsState = MutableStateFlow<List<CompareRow>>(emptyList())

    init {
        viewModelScope.launch {
            // The competitor is read once, not observed, so later changes to its row do not reach
            // the state.
            competitorFlow.value = app.database.shopDao().byExternalId(competitorExternalId)
            val myExternalId = app.database.shopDao().byId(myShopId)?.externalId
            // The open event is sent even when myExternalId is null and the comparison is skipped.
            app.eventTracker.compareOpened(myExternalId, competitorExternalId)
            // Load the comparison; skipped when my shop has no external id
            app.catalogRepository.compare(myExternalId ?: return@launch, competitorExternalId)?.let { snapshot ->
                sharedState.value = snapshot.both
                // When compare returns null, all three row lists stay empty, as in the initial
                // state.
                onlyMineState.value = snapshot.onlyMine
                onlyTheirsState.value = snapshot.onlyTheirs
            }
        }
    }

    /**
     * Until the shops and rows arrive, the initial value already carries competitorExternalId. A
     * competitor that has not loaded yet is always reported as not updating.
     */
    val ui: StateFlow<CompareUiState> = combine(
        myShopFlow,
        competitorFlow,
        sharedState,
        onlyMineState,
        onlyTheirsState,
    ) { my, comp, shared, mine, theirs ->
        CompareUiState(
            myShop = my,
            competitor = comp,
            competitorExternalId = competitorExternalId,
            sharedRows = shared,
            onlyMineRows = mine,
            onlyTheirsRows = theirs,
        )
    }.combine(app.refreshManager.states) { state, states ->
        state.copy(
            myUpdating = states[myShopId].isActive(),
            competitorUpdating = state.competitor?.let { states[it.id].isActive() } ?: false,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), CompareUiState(competitorExternalId = competitorExternalId))

    companion object {
        // The factory passes the screen arguments into the constructor, since ViewModelProvider
        // cannot supply them itself.
        fun factory(app: App, myShopId: Long, competitorExternalId: String): ViewModelProvider.Factory =
            viewModelFactory { initializer { CompareViewModel(app, myShopId, competitorExternalId) } }
    }
}
