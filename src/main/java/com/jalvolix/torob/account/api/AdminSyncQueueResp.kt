/*
 * Wraps the queue item list; a missing items key decodes as empty.
 */
package com.jalvolix.torob.account.api

import kotlinx.serialization.Serializable

@Serializable
data class AdminSyncQueueResp(
    val items: List<AdminSyncProductQueueItemDto> = emptyList()
)
