package com.jalvolix.torob.ui.admin

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.jalvolix.torob.R
import com.jalvolix.torob.ui.theme.Space
import com.jalvolix.torob.util.toFa
import com.jalvolix.torob.util.toJalaliFa

/**
 * Admin: the server's product sync queue. Run fetches each product's sellers from Torob, stores
 * them and pushes them to the server ([AdminSyncViewModel.startBatchSync]); stop ends the batch.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminSyncScreen(vm: AdminSyncViewModel, onBack: () -> Unit) {
    val state = vm.state.collectAsState()
    val s = state.value

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("صف همگام\u200cسازی محصولات") },
                navigationIcon = { AdminSyncNavigationIcon(onBack) },
                actions = { AdminSyncRefreshAction(vm) },
            )
        },
    ) { padding ->
        Column(
            Modifier
                .padding(padding)
                .fillMaxSize()
                .padding(horizontal = Space.lg, vertical = Space.md),
        ) {
            if (s.isBatchRunning) {
                Button(
                    onClick = { vm.stopBatchSync() },
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("توقف همگام\u200cسازی") }
            } else {
                Button(
                    onClick = { vm.startBatchSync() },
                    enabled = s.items.isNotEmpty() && !s.isLoading,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("اجرای صف (${s.items.size.toFa()} محصول)") }
            }

            AnimatedVisibility(visible = s.isBatchRunning) {
                AdminSyncProgress(state)
            }

            s.error?.let { error ->
                Text(
                    error,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(top = Space.md),
                )
            }

            if (s.isLoading) {
                CircularProgressIndicator(Modifier.padding(Space.lg))
            }

            LazyColumn(
                contentPadding = PaddingValues(vertical = Space.md),
                verticalArrangement = Arrangement.spacedBy(Space.sm),
            ) {
                itemsIndexed(s.items, key = { _, item -> item.productRandomKey }) { _, item ->
                    val current = s.isBatchRunning && item.productRandomKey == s.currentProductKey
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .background(
                                if (current) MaterialTheme.colorScheme.primaryContainer
                                else MaterialTheme.colorScheme.surfaceVariant,
                            )
                            .padding(Space.md),
                    ) {
                        Text(item.productName, style = MaterialTheme.typography.titleSmall)
                        if (item.category.isNotBlank()) {
                            Text(item.category, style = MaterialTheme.typography.bodySmall)
                        }
                        Text(
                            "${item.sourceShopCount.toFa()} فروشگاه · " +
                                if (item.oldestFetchedAt > 0) item.oldestFetchedAt.toJalaliFa()
                                else stringResource(R.string.never_synced),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
    }
}

@Composable
internal fun AdminSyncBackIcon() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.cd_back))
}

@Composable
internal fun AdminSyncRefreshIcon() {
    Icon(Icons.Default.Refresh, contentDescription = stringResource(R.string.refresh))
}
