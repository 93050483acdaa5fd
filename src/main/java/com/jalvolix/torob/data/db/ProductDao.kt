/*
 * Reads and writes products held in an InMemoryStore, finding rows by id or randomKey with a
 * first-match scan of store.products(). observeById maps the store's product flow, so collectors
 * get the matching row, or null, after each change. insertIgnore keeps an existing row that has
 * the same randomKey, while upsertCanonical overwrites that row's descriptive fields through
 * updateCanonical.
 */
package com.jalvolix.torob.data.db

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class ProductDao(private val store: InMemoryStore) {

    suspend fun updateCanonical(
        id: Long,
        name: String,
        category: String?,
        imageUrl: String?,
        webUrl: String?,
        updatedAt: Long,
    ) {
        // An unknown id does nothing, and copy keeps randomKey and firstSeenAt.
        store.products()
            .firstOrNull { it.id == id }
            ?.let {
                store.putProduct(
                    it.copy(
                        name = name,
                        category = category,
                        imageUrl = imageUrl,
                        webUrl = webUrl,
                        updatedAt = updatedAt,
                    ),
                )
            }
    }

    suspend fun byRandomKey(key: String): ProductEntity? = store.products().firstOrNull { it.randomKey == key }

    suspend fun byId(id: Long): ProductEntity? = store.products().firstOrNull { it.id == id }

    fun observeById(id: Long): Flow<ProductEntity?> = store.productsFlow
        .map { list -> list.firstOrNull { it.id == id } }

    suspend fun insertIgnore(p: ProductEntity): Long {
        val existing = store.products().firstOrNull { it.randomKey == p.randomKey }
        // A row that already exists is returned unchanged; a new row gets whatever id putProduct
        // assigns.
        return existing?.id ?: store.putProduct(p).id
    }

    suspend fun upsertCanonical(p: ProductEntity): Long {
        val existing = store.products().firstOrNull { it.randomKey == p.randomKey }
            ?: return store.putProduct(p).id
        // The new updatedAt comes from the clock, not from p.updatedAt.
        updateCanonical(existing.id, p.name, p.category, p.imageUrl, p.webUrl, System.currentTimeMillis())
        return existing.id
    }
}
