/*
 * Lazy-list item that drives the competition-refresh button from the refresh state, turning it off
 * while work is pending and showing a status message.
 */
package com.jalvolix.torob.ui.productdetail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.jalvolix.torob.R
import com.jalvolix.torob.domain.refresh.RefreshState

@Composable
fun LazyItemScope.ProductRefreshItem(viewModel: ProductDetailViewModel, ui: State<ProductDetailUiState>) {
    val state = ui.value.refreshState
    // Running, Queued and CaptchaRequired all count as busy, so the button is disabled; any other
    // state turns it back on.
    val isIdle = state !is RefreshState.Running && state !is RefreshState.Queued && state !is RefreshState.CaptchaRequired
    // Only Running supplies its own message and CaptchaRequired uses a fixed string resource;
    // Queued is disabled with no message.
    val message: String? = when {
        state is RefreshState.Running -> state.message
        state is RefreshState.CaptchaRequired -> stringResource(R.string.refresh_competition_one)
        else -> null
    }
    ProductRefreshButton(
        enabled = isIdle,
        message = message,
        onClick = viewModel::refreshCompetition
    )
}
