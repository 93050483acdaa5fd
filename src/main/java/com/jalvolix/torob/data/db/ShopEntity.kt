/*
 * Room entity for one row of the "shops" table; defaults let a new shop be built from just
 * externalId, displayName and url.
 */
package com.jalvolix.torob.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index on externalId makes the database reject a second row with the same externalId.
 */
@Entity(
    tableName = "shops",
    indices = [
        Index(value = ["externalId"], unique = true),
        Index(value = ["isMine"]),
        Index(value = ["isArchived"])
    ]
)
/**
 * An id of 0 tells Room to generate one on insert; createdAt is stamped when the object is
 * constructed, not when it is saved.
 */
data class ShopEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val externalId: String,
    val displayName: String,
    val domain: String? = null,
    val city: String? = null,
    val logoUrl: String? = null,
    val url: String,
    val isMine: Boolean = false,
    val isArchived: Boolean = false,
    val importLevel: Int = 3,
    val lastSyncedAt: Long? = null,
    val totalProducts: Int? = null,
    val createdAt: Long = System.currentTimeMillis()
)
