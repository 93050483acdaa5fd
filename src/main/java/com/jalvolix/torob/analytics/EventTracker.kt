package com.jalvolix.torob.analytics

import com.jalvolix.torob.data.db.EventDao
import com.jalvolix.torob.data.db.PendingEventEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * صف رویداد محلی. رویدادها پس از ثبت در Room، به‌صورت دسته‌ای و پس از
 * دیبونس در پس‌زمینه به سرور POST می‌شوند. در شکست شبکه ارسال متوقف
 * می‌شود و رویدادها در صف می‌مانند. سقف صف جلوی رشد نامحدود را می‌گیرد.
 *
 * وقتی tokenProvider مقدار null برگرداند چیزی ارسال نمی‌شود و رویدادها
 * در صف باقی می‌مانند.
 */
class EventTracker(
    private val dao: EventDao,
    private val client: OkHttpClient,
    private val json: Json,
    baseUrl: String,
    private val appVersion: String,
    private val tokenProvider: () -> String?,
) {
    private val url = "${baseUrl.trimEnd('/')}/events"
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope and later tracks.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val flushLock = Mutex()

    companion object {
        private const val BATCH_SIZE = 100   // سقف هر دسته
        private const val MAX_QUEUE = 1000   // سقف اندازهٔ صف محلی
    }

    /** ثبت رویداد در صف محلی و زمان‌بندی ارسال (غیرمسدودکننده). */
    fun track(
        type: String,
        shopRef: String? = null,
        shopName: String? = null,
        props: JsonObject? = null,
    ) {
        // The timestamp is taken before launch, so createdAt is the call time in seconds, not the
        // insert time.
        val now = System.currentTimeMillis() / 1000L
        scope.launch {
            runCatching {
                dao.insert(
                    PendingEventEntity(
                        type = type,
                        shopRef = shopRef,
                        shopName = shopName,
                        propsJson = props?.toString(),
                        createdAt = now,
                    )
                )
                dao.trimTo(MAX_QUEUE)
            }
            // This runs even when insert or trim throws, so earlier queued events still get
            // flushed.
            scheduleFlush()
        }
    }

    /** فوراً تلاش برای ارسال، بدون دیبونس. */
    fun flushNow() {
        scope.launch { scheduleFlush(debounceMs = 0L) }
    }

    private suspend fun scheduleFlush(debounceMs: Long = 1500L) {
        // جلوگیری از دو فلاش همزمان؛ فلاشِ همزمان بقیهٔ ردیف‌ها را هم می‌خواند.
        if (!flushLock.tryLock()) return
        try {
            // A call that finds the lock taken returns at once and is dropped, even from flushNow.
            // Events inserted during this delay are still sent, because drain reads the queue only
            // after the delay.
            if (debounceMs > 0) delay(debounceMs)
            drain()
        } finally {
            flushLock.unlock()
        }
    }

    private suspend fun drain() {
        // The token is read once, so every batch in this drain uses the same token.
        val token = tokenProvider() ?: return
        while (true) {
            val batch = runCatching { dao.oldest(BATCH_SIZE) }.getOrNull() ?: return
            if (batch.isEmpty()) return
            val ok = runCatching { post(token, batch) }.getOrDefault(false)
            if (!ok) return // شکست شبکه → بعداً دوباره
            // If the delete fails, the batch stays queued and is posted again on the next drain.
            runCatching { dao.deleteByIds(batch.map { it.id }) }
            // A short batch means the queue was empty when read, which saves one extra query. For
            // example, 250 queued events post as 100, 100, then 50, and the loop stops.
            if (batch.size < BATCH_SIZE) return // دیگر رویدادی نمانده
        }
    }

    private fun post(token: String, batch: List<PendingEventEntity>): Boolean {
        val wire = EventBatchWire(
            appVersion = appVersion,
            events = batch.map { e ->
                EventWire(
                    type = e.type,
                    shopRef = e.shopRef,
                    shopName = e.shopName,
                    props = e.propsJson?.let { runCatching { json.parseToJsonElement(it) }.getOrNull() },
                    ts = e.createdAt,
                )
            },
        )
        val body = json.encodeToString(EventBatchWire.serializer(), wire)
        val request = Request.Builder()
            .url(url)
            .post(body.toRequestBody(jsonMedia))
            .header("Authorization", "Bearer $token")
            .build()
        // A non-2xx response returns false. Exceptions from execute are turned into false by the
        // caller.
        client.newCall(request).execute().use { return it.isSuccessful }
    }
}
