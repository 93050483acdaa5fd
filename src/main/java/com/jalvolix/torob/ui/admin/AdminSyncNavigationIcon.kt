/*
 * Wraps a back-arrow icon in an icon button that calls the supplied onBack callback.
 */
package com.jalvolix.torob.ui.admin

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun AdminSyncNavigationIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        AdminSyncBackIcon()
    }
}
