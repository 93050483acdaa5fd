/*
 * Gives access to pending events by passing each call unchanged to the shared InMemoryStore, which
 * holds the data.
 */
package com.jalvolix.torob.data.db

class EventDao(private val store: InMemoryStore) {

    suspend fun insert(event: PendingEventEntity) {
        store.addEvent(event)
    }

    /**
     * The limit goes straight to the store, with no bounds check here.
     */
    suspend fun oldest(limit: Int): List<PendingEventEntity> {
        return store.oldestEvents(limit)
    }

    suspend fun deleteByIds(ids: List<Long>) {
        store.deleteEvents(ids)
    }

    suspend fun count(): Int {
        return store.eventCount()
    }

    suspend fun trimTo(keep: Int) {
        store.trimEvents(keep)
    }
}
