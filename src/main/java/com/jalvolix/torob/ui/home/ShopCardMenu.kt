/*
 * Builds the entries of a shop card's dropdown menu. Each entry first writes false to the caller's
 * menuOpen state, then acts. The "mine" entry calls onSetMine, while the archive entry only sets
 * confirmArchive to true. Whoever observes that flag performs the archive, so both states must be
 * owned by the calling card.
 */
package com.jalvolix.torob.ui.home

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.jalvolix.torob.R

/**
 * The ColumnScope receiver means this is called from a column scope, such as the content of a
 * material3 DropdownMenu.
 */
@Composable
internal fun ColumnScope.ShopCardMenu(
    isGhost: Boolean,
    onSetMine: () -> Unit,
    row: ShopRow,
    menuOpen: MutableState<Boolean>,
    confirmArchive: MutableState<Boolean>,
) {
    // Ghost shops get no "mine" entry. Otherwise label and icon follow row.shop.isMine, so the
    // same item sets or unsets it through onSetMine.
    if (!isGhost) {
        // The icon shows the action, not the current status: a shop with isMine true gets
        // StarBorder for unsetting, and any other shop gets a filled Star.
        DropdownMenuItem(
            text = {
                Text(stringResource(if (row.shop.isMine) R.string.unset_my_shop else R.string.set_as_my_shop))
            },
            onClick = {
                menuOpen.value = false
                onSetMine()
            },
            leadingIcon = {
                Icon(
                    if (row.shop.isMine) Icons.Default.StarBorder else Icons.Default.Star,
                    contentDescription = null,
                )
            },
        )
    }
    // Always offered: closes the menu and asks for archive confirmation.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.archive_shop)) },
        onClick = {
            menuOpen.value = false
            confirmArchive.value = true
        },
        leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null) },
    )
}
