package com.jalvolix.torob.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import com.jalvolix.torob.R
import com.jalvolix.torob.account.api.SubscriptionDto
import com.jalvolix.torob.ui.theme.Space
import com.jalvolix.torob.util.toFa

/**
 * The owner's tracked shops ([HomeViewModel.ui]), one [ShopCard] each, or the empty state.
 * [onOpenCaptcha] opens the CAPTCHA screen; [onOpenShop] gets the shop id and whether it is
 * the owner's own shop.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    viewModel: HomeViewModel,
    onOpenCaptcha: () -> Unit,
    onOpenShop: (Long, Boolean) -> Unit,
    onOpenArchived: () -> Unit,
    onOpenAccount: () -> Unit,
    onOpenWizard: () -> Unit,
    subscription: SubscriptionDto?,
    onOpenPaywall: () -> Unit,
) {
    val ui by viewModel.ui.collectAsState()
    val noDelay = viewModel.noDelay.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    var captchaShopId by remember { mutableStateOf<Long?>(null) }

    val unavailableText = stringResource(R.string.fetch_quick_unavailable)
    LaunchedEffect(viewModel) {
        viewModel.quickFetchUnavailable.collect { snackbar.showSnackbar(unavailableText) }
    }
    LaunchedEffect(viewModel) {
        viewModel.captchaEvents.collect { captchaShopId = it }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(stringResource(R.string.home_title), style = MaterialTheme.typography.titleMedium)
                        Text(
                            stringResource(R.string.home_subtitle),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                },
                actions = {
                    IconButton(onClick = onOpenWizard) {
                        Icon(Icons.Default.Add, contentDescription = stringResource(R.string.add_shop))
                    }
                    IconButton(onClick = onOpenArchived) {
                        BadgedBox(badge = {
                            if (ui.archivedCount > 0) Badge { Text(ui.archivedCount.toFa()) }
                        }) {
                            Icon(Icons.Default.Archive, contentDescription = stringResource(R.string.archived_title))
                        }
                    }
                    IconButton(onClick = onOpenAccount) {
                        Icon(Icons.Default.Person, contentDescription = "حساب کاربری")
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // A locked card needs a plan; the banner leads to the paywall.
            if (ui.shops.any { it.locked }) {
                Surface(
                    color = MaterialTheme.colorScheme.tertiaryContainer,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onOpenPaywall),
                ) {
                    Text(
                        stringResource(
                            if (subscription != null && !subscription.isActive) R.string.paywall_title_expired
                            else R.string.needs_subscription,
                        ),
                        modifier = Modifier.padding(Space.md),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            if (ui.shops.isEmpty()) {
                Column(
                    Modifier.fillMaxSize().padding(Space.xl),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        stringResource(R.string.home_empty_title),
                        style = MaterialTheme.typography.titleMedium,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(Space.sm))
                    Text(
                        stringResource(R.string.home_empty_body),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(Space.lg))
                    Button(onClick = onOpenWizard) { Text(stringResource(R.string.add_shop)) }
                }
            } else {
                LazyColumn(
                    contentPadding = PaddingValues(Space.md),
                    verticalArrangement = Arrangement.spacedBy(Space.sm),
                ) {
                    items(ui.shops.size, key = { ui.shops[it].shop.id }) { index ->
                        ShopItemContent(this, ui.shops, index, onOpenShop, viewModel, onOpenCaptcha, noDelay)
                    }
                }
            }
        }
    }

    if (captchaShopId != null) {
        AlertDialog(
            onDismissRequest = { captchaShopId = null },
            title = { Text(stringResource(R.string.captcha_title)) },
            text = {
                Column {
                    Text(stringResource(R.string.captcha_explain))
                    Spacer(Modifier.height(Space.xs))
                    Text(stringResource(R.string.captcha_note_repeat), style = MaterialTheme.typography.bodySmall)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    captchaShopId = null
                    onOpenCaptcha()
                }) { Text(stringResource(R.string.solve_captcha)) }
            },
            dismissButton = {
                TextButton(onClick = { captchaShopId = null }) { Text(stringResource(R.string.cancel_captcha)) }
            },
        )
    }
}
