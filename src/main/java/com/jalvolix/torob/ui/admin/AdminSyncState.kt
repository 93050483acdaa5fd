/*
 * Immutable snapshot of the admin sync screen: queued products, loading flag, batch progress
 * counters and an optional error message.
 */
package com.jalvolix.torob.ui.admin

import com.jalvolix.torob.account.api.AdminSyncProductQueueItemDto

/**
 * Every default together describes an idle, empty screen.
 */
data class AdminSyncState(
    val isLoading: Boolean = false,
    val items: List<AdminSyncProductQueueItemDto> = emptyList(),

    val isBatchRunning: Boolean = false,
    val currentIndex: Int = 0,
    val currentProductKey: String? = null,

    val processedCount: Int = 0,
    val totalCount: Int = 0,

    val error: String? = null
)
