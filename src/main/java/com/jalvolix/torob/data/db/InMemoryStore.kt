/*
 * Holds shops, products, listings and pending events in memory, with every write serialised on one
 * lock through tx. Shops, products and listings sit in state flows, so each write publishes a new
 * list to collectors, while events live in a private list reached only inside tx. On put, a zero
 * id draws the next per-type sequence number, and any other id replaces the entry with that id.
 */
package com.jalvolix.torob.data.db

import kotlinx.coroutines.flow.MutableStateFlow

/** Simple thread-safe in-memory store with Flow support. */
class InMemoryStore {
  private val lock = Any()
  private var shopSeq = 0L
  private var productSeq = 0L
  private var listingSeq = 0L
  private var eventSeq = 0L

  val shopsFlow = MutableStateFlow<List<ShopEntity>>(emptyList())
  val productsFlow = MutableStateFlow<List<ProductEntity>>(emptyList())
  val listingsFlow = MutableStateFlow<List<ListingEntity>>(emptyList())
  private val eventList = mutableListOf<PendingEventEntity>()

  fun shops(): List<ShopEntity> = shopsFlow.value
  fun products(): List<ProductEntity> = productsFlow.value
  fun listings(): List<ListingEntity> = listingsFlow.value

  /**
   * The monitor is reentrant, so a block may call other store methods without deadlocking.
   */
  fun <T> tx(block: () -> T): T = synchronized(lock) { block() }

  fun putShop(shop: ShopEntity): ShopEntity = tx {
    // E.g. id 0 with shopSeq 3 saves id 4, while id 7 replaces id 7 and moves it to the end.
    val id = if (shop.id == 0L) ++shopSeq else shop.id
    val saved = shop.copy(id = id)
    shopsFlow.value = shopsFlow.value.filter { it.id != id } + saved
    saved
  }

  fun replaceShops(f: (List<ShopEntity>) -> List<ShopEntity>) = tx { shopsFlow.value = f(shopsFlow.value) }

  fun putProduct(p: ProductEntity): ProductEntity = tx {
    val id = if (p.id == 0L) ++productSeq else p.id
    val saved = p.copy(id = id)
    productsFlow.value = productsFlow.value.filter { it.id != id } + saved
    saved
  }

  fun putListing(l: ListingEntity): ListingEntity = tx {
    val id = if (l.id == 0L) ++listingSeq else l.id
    val saved = l.copy(id = id)
    listingsFlow.value = listingsFlow.value.filter { it.id != id } + saved
    saved
  }

  fun replaceListings(f: (List<ListingEntity>) -> List<ListingEntity>) = tx { listingsFlow.value = f(listingsFlow.value) }

  fun addEvent(e: PendingEventEntity) = tx { eventList += e.copy(id = ++eventSeq) }
  fun oldestEvents(limit: Int): List<PendingEventEntity> = tx { eventList.sortedBy { it.id }.take(limit) }
  fun deleteEvents(ids: List<Long>): Unit = tx { eventList.removeAll { it.id in ids } }
  fun eventCount(): Int = tx { eventList.size }
  fun trimEvents(keep: Int) = tx {
    // Keeps only the newest `keep` events.
    if (eventList.size > keep) {
      // E.g. ids 1 to 5 with keep 2 leave 5 and 4; their order is irrelevant since oldestEvents
      // re-sorts.
      val kept = eventList.sortedByDescending { it.id }.take(keep).toMutableList()
      eventList.clear(); eventList += kept
    }
  }
}
