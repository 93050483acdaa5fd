package com.jalvolix.torob.data.db

import android.content.Context

/**
 * In-memory database with the access surface shopDao/productDao/listingDao/
 * eventDao/catalogDao and a singleton `get`. Data lives only for the process
 * lifetime.
 */
class AppDatabase private constructor() {
    private val store = InMemoryStore()
    private val shopDao = ShopDao(store)
    private val productDao = ProductDao(store)
    private val listingDao = ListingDao(store)
    private val eventDao = EventDao(store)
    private val catalogDao = CatalogDao(store)

    fun shopDao() = shopDao
    fun productDao() = productDao
    fun listingDao() = listingDao
    fun eventDao() = eventDao
    fun catalogDao() = catalogDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        fun get(ctx: Context): AppDatabase =
            instance ?: synchronized(this) {
                // The second null check inside the lock stops two threads that both saw null from
                // building two databases; @Volatile lets readers outside the lock see the
                // published instance.
                instance ?: AppDatabase().also { instance = it }
            }
    }
}
