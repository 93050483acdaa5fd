/*
 * Shows a refresh icon button that asks the view model to reload the sync queue when tapped.
 */
package com.jalvolix.torob.ui.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.AdminSyncRefreshAction(viewModel: AdminSyncViewModel) {
    IconButton(onClick = { viewModel.loadQueue() }) {
        AdminSyncRefreshIcon()
    }
}
