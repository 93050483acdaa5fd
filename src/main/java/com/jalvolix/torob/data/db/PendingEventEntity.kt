/*
 * Immutable event record: type, optional shop reference and name, JSON-text properties, creation
 * time.
 */
package com.jalvolix.torob.data.db

data class PendingEventEntity(
    val id: Long = 0,
    val type: String,
    val shopRef: String? = null,
    val shopName: String? = null,
    val propsJson: String? = null,
    val createdAt: Long,
)
