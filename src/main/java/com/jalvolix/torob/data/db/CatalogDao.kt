/*
 * Joins listings with products and shops into flat rows for one shop: its own listings, and other
 * shops' listings of the same products. Listings with no matching product or shop are dropped.
 */
package com.jalvolix.torob.data.db

class CatalogDao(private val store: InMemoryStore) {

    suspend fun ownRows(shopId: Long): List<CatalogOwnRow> {
        // Built once per call so each listing lookup avoids rescanning all products.
        val byId = store.products().associateBy { it.id }
        return store.listings().filter { it.shopId == shopId }.mapNotNull { l ->
            val p = byId[l.productId] ?: return@mapNotNull null
            CatalogOwnRow(
                l.productId, p.randomKey, p.name, p.category, p.imageUrl, p.webUrl,
                l.prk, l.price, l.priceText, l.isAvailable,
                l.rank, l.sellersCount, l.lowestPrice, l.competitionFetchedAt
            )
        }
    }

    suspend fun competitorRows(shopId: Long): List<CatalogCompRow> {
        val productsById = store.products().associateBy { it.id }
        val shopsById = store.shops().associateBy { it.id }
        // Competitor listings count only for products this shop also lists, e.g. shop 1 listing
        // products 5 and 7 sees other shops' listings of 5 and 7 only.
        val ourIds = store.listings().filter { it.shopId == shopId }
            .map { it.productId }.toSet()
        return store.listings()
            .filter { it.shopId != shopId && it.productId in ourIds }
            .mapNotNull { l ->
                val p = productsById[l.productId] ?: return@mapNotNull null
                val s = shopsById[l.shopId] ?: return@mapNotNull null
                CatalogCompRow(
                    l.productId, s.externalId, s.displayName, s.logoUrl, s.url,
                    p.randomKey, l.prk, l.price, l.priceText, l.isAvailable
                )
            }
    }
}
