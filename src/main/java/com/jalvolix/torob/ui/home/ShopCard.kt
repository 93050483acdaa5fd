package com.jalvolix.torob.ui.home

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.jalvolix.torob.R
import com.jalvolix.torob.domain.refresh.RefreshState
import com.jalvolix.torob.ui.theme.Space
import com.jalvolix.torob.util.toFa
import com.jalvolix.torob.util.toJalaliFa

/**
 * One tracked shop on the home list: name and badge, last sync, its refresh state with the two
 * progress bars ([ShopCardVisibilityContent]), the actions that fit the state, and the overflow
 * menu ([ShopCardMenu]) whose archive entry asks for confirmation first.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ShopCard(
    row: ShopRow,
    gateLocked: Boolean,
    onOpen: () -> Unit,
    onFetch: () -> Unit,
    onRefresh: () -> Unit,
    onFullImport: () -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onRestart: () -> Unit,
    noDelay: Boolean,
    onEnableNoDelay: () -> Unit,
    onSetMine: () -> Unit,
    onArchive: () -> Unit,
    onOpenCaptcha: () -> Unit,
) {
    val shop = row.shop
    val state = row.state
    // Ghost = a seller shop discovered through the catalog and never imported (level 0).
    val isGhost = shop.importLevel == 0
    val menuOpen = remember { mutableStateOf(false) }
    val confirmArchive = remember { mutableStateOf(false) }

    val isRunning = state is RefreshState.Running || state is RefreshState.Queued
    val isPaused = state is RefreshState.Paused
    val isCaptcha = state is RefreshState.CaptchaRequired
    val isFailed = state is RefreshState.Failed
    val isLocked = gateLocked || state is RefreshState.Locked

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpen),
    ) {
        Column(Modifier.padding(Space.md)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(
                        shop.displayName,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        stringResource(
                            when {
                                shop.isMine -> R.string.my_shop_badge
                                isGhost -> R.string.ghost_badge
                                else -> R.string.other_shop_badge
                            },
                        ),
                        style = MaterialTheme.typography.labelMedium,
                        color = if (shop.isMine) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                if (isLocked) {
                    Icon(
                        Icons.Default.Lock,
                        contentDescription = stringResource(R.string.needs_subscription),
                        tint = MaterialTheme.colorScheme.tertiary,
                    )
                }
                Box {
                    IconButton(onClick = { menuOpen.value = true }) {
                        Icon(Icons.Default.MoreVert, contentDescription = "گزینه‌ها")
                    }
                    DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                        ShopCardMenu(
                            isGhost = isGhost,
                            onSetMine = onSetMine,
                            row = row,
                            menuOpen = menuOpen,
                            confirmArchive = confirmArchive,
                        )
                    }
                }
            }

            if (isGhost) {
                Text(
                    stringResource(R.string.ghost_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Text(
                shop.lastSyncedAt?.let { "${stringResource(R.string.last_synced_prefix)} ${(it / 1000).toJalaliFa()}" }
                    ?: stringResource(R.string.never_synced),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            shop.totalProducts?.let { total ->
                Text(
                    "${stringResource(R.string.total_products)}: ${total.toFa()}",
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // Idle cards show no state line unless the import gate locks them.
            AnimatedVisibility(visible = state !is RefreshState.Idle || isLocked) {
                val shown = if (isLocked && state is RefreshState.Idle) RefreshState.Locked else state
                with(ShopCardVisibilityContent(shown, isFailed, isCaptcha, isLocked, isPaused)) {
                    this@AnimatedVisibility.invoke()
                }
            }

            FlowRow(horizontalArrangement = Arrangement.spacedBy(Space.xs)) {
                when {
                    isCaptcha -> {
                        TextButton(onClick = onOpenCaptcha) { Text(stringResource(R.string.solve_captcha)) }
                    }
                    isRunning -> {
                        TextButton(onClick = onPause) { Text(stringResource(R.string.pause)) }
                        if (!noDelay) {
                            TextButton(onClick = onEnableNoDelay) { Text(stringResource(R.string.fetch_faster)) }
                        }
                    }
                    isPaused -> {
                        TextButton(onClick = onResume) { Text(stringResource(R.string.resume)) }
                        TextButton(onClick = onRestart) { Text(stringResource(R.string.restart_fresh)) }
                    }
                    else -> {
                        TextButton(onClick = onRefresh) { Text(stringResource(R.string.fetch_torob)) }
                        TextButton(onClick = onFetch) { Text(stringResource(R.string.fetch_quick)) }
                        if (row.needsFullImport) {
                            TextButton(onClick = onFullImport) { Text(stringResource(R.string.full_import)) }
                        }
                        if (isFailed) {
                            TextButton(onClick = onRestart) { Text(stringResource(R.string.restart_fresh)) }
                        }
                    }
                }
            }
        }
    }

    if (confirmArchive.value) {
        AlertDialog(
            onDismissRequest = { confirmArchive.value = false },
            title = { Text(stringResource(R.string.archive_confirm_title)) },
            text = { Text(stringResource(R.string.archive_confirm_body)) },
            confirmButton = {
                TextButton(onClick = {
                    confirmArchive.value = false
                    onArchive()
                }) { Text(stringResource(R.string.archive_action)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmArchive.value = false }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }
}
