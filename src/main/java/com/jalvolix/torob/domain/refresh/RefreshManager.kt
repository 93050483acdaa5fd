/*
 * Runs shop crawls as coroutines on a private supervisor scope and publishes each shop's
 * RefreshState in one map-valued StateFlow. start, startJob and restartFresh fill pendingJob and
 * pendingGate before launching runShop, which checks the permit gate once and then runs the chosen
 * job. A job can page the shop's product list into the DAOs, and can read each listing's sellers
 * to rank the shop's own offer by price. Every network call goes through retryingOnCaptcha, which
 * parks the coroutine on a per-shop CompletableDeferred until resume or notifyCaptchaResolved
 * completes it. The loops write resumePoint after each page or listing, so pause can stop a run
 * and start can later continue it; setState keeps a foreground service alive while any shop is
 * queued, running or waiting at a CAPTCHA.
 */
package com.jalvolix.torob.domain.refresh

import android.content.Context
import com.jalvolix.torob.analytics.EventTracker
import com.jalvolix.torob.analytics.captchaHit
import com.jalvolix.torob.analytics.importCompleted
import com.jalvolix.torob.analytics.importFailed
import com.jalvolix.torob.catalog.CatalogSync
import com.jalvolix.torob.data.api.CaptchaRequiredException
import com.jalvolix.torob.data.api.TorobApi
import com.jalvolix.torob.data.api.composedName
import com.jalvolix.torob.data.api.parsedPrice
import com.jalvolix.torob.data.api.shopIdString
import com.jalvolix.torob.data.db.ListingDao
import com.jalvolix.torob.data.db.ProductDao
import com.jalvolix.torob.data.db.ProductEntity
import com.jalvolix.torob.data.db.ShopDao
import com.jalvolix.torob.data.db.ShopEntity
import com.jalvolix.torob.data.db.isUnderCost
import com.jalvolix.torob.util.CategoryExtractor
import com.jalvolix.torob.util.toFa
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.launch

/**
 * Runs per-shop crawls as coroutine jobs and exposes their progress as a
 * StateFlow the UI subscribes to.
 *
 * Recovery:
 *  - CaptchaRequiredException → the shop waits in [RefreshState.CaptchaRequired]
 *    and [captchaEvents] emits.
 *  - [notifyCaptchaResolved] (or [resume]) releases the waiting gate and the
 *    call is retried.
 *  - Progress already saved to the DB survives pause and CAPTCHA.
 *
 * After a full crawl of a shop at import level 3 or more, the import is
 * recorded and [CatalogSync.pushAfterCrawl] is called.
 */
class RefreshManager(
    private val api: TorobApi,
    private val shopDao: ShopDao,
    private val productDao: ProductDao,
    private val listingDao: ListingDao,
    private val events: EventTracker? = null,
    private val catalogSync: CatalogSync? = null,
    private val rateLimitDelayMs: Long = 2_500L,
    /** Pre-start gate; returning false locks the run. */
    private val permitGate: (suspend (shopExternalId: String, isImport: Boolean) -> Boolean)? = null,
    /** Held so we can keep a foreground service alive while crawls run. */
    private val context: Context? = null,
) {

    /**
     * Once enabled, [pace] no longer waits [rateLimitDelayMs] between requests.
     */
    private val _noDelay = MutableStateFlow(false)
    /**
     * Read-only view of the flag; enableNoDelay is the only writer, and nothing in this class sets
     * it back to false.
     */
    val noDelay: StateFlow<Boolean> = _noDelay.asStateFlow()
    fun enableNoDelay() { _noDelay.value = true }

    /**
     * Waits [rateLimitDelayMs] between requests unless [noDelay] is enabled.
     */
    private suspend fun pace() {
        // The flag is read on every call, so enabling it also shortens a run that is already in
        // progress, from its next wait onward.
        if (_noDelay.value) return
        delay(rateLimitDelayMs)
    }

    /**
     * The SupervisorJob keeps one shop's failed coroutine from cancelling the other shops or the
     * captchaState collector launched in init.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Keyed by shop row id. Each setState replaces the whole map with a new one, so collectors
     * always receive a complete snapshot. A shop missing from the map reads as Idle through
     * stateOf.
     */
    private val _states = MutableStateFlow<Map<Long, RefreshState>>(emptyMap())
    val states: StateFlow<Map<Long, RefreshState>> = _states.asStateFlow()

    /** Emits whenever any shop transitions to CaptchaRequired. */
    private val _captchaEvents = MutableSharedFlow<Long>(replay = 0, extraBufferCapacity = 8, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    /**
     * With extraBufferCapacity 8 and DROP_OLDEST, the tryEmit in setState never suspends or fails.
     * Because replay is 0, a collector that subscribes late misses earlier events.
     */
    val captchaEvents: SharedFlow<Long> = _captchaEvents.asSharedFlow()

    /** Mode hint and page URL of the most recent CAPTCHA. */
    @Volatile var lastCaptchaModeHint: String? = null
        private set
    /**
     * Written by retryingOnCaptcha on worker threads and read from other threads, hence Volatile.
     * It holds the exception's failed URL, or the site root when the exception carries none.
     */
    @Volatile var lastCaptchaUrl: String? = null
        private set

    // Read and written from the caller's thread and from every shop's worker, hence concurrent maps.
    private val jobs = ConcurrentHashMap<Long, Job>()
    /**
     * At most one gate per shop, present only while that shop is suspended in retryingOnCaptcha.
     * Completing a removed gate makes the shop retry its request; cancelling it makes await throw,
     * which ends the run.
     */
    private val captchaGates = ConcurrentHashMap<Long, CompletableDeferred<Unit>>()

    /** Per-shop resume points so pause/CAPTCHA can continue exactly. */
    private val resumePoint = ConcurrentHashMap<Long, ResumePoint>()
    /**
     * pendingJob is kept after a run ends, so a resume through start repeats the same job kind.
     * pendingGate is removed by runShop, so the permit gate is asked once per launch.
     */
    private val pendingJob = ConcurrentHashMap<Long, RefreshJob>()
    private val pendingGate = ConcurrentHashMap<Long, GateAction>()

    init {
        // A captcha page parks the worker's request (WebViewBridge.doGet) until the user solves it
        // or pauses; every running shop waits behind it, so each shows it is waiting at the CAPTCHA.
        scope.launch {
            // Only true values act. Every shop that is Running moves to CaptchaRequired, even if
            // its own request has not thrown, and its counters and the point from pointOf are
            // kept. setState then emits captchaEvents for each shop that was not already waiting.
            api.captchaState.collect { parked ->
                if (parked) _states.value.forEach { (id, s) ->
                    if (s is RefreshState.Running) setState(
                        id,
                        RefreshState.CaptchaRequired(
                            s.pct, s.fetchedCount, s.processedCount, s.pushedCount, s.failedPushedCount,
                            s.totalCount, pointOf(s),
                        ),
                    )
                }
            }
        }
    }

    /**
     * Shops that have never been touched, or that were never given a state, report Idle instead of
     * null.
     */
    fun stateOf(shopId: Long): RefreshState = _states.value[shopId] ?: RefreshState.Idle

    fun start(shopId: Long, gate: GateAction = GateAction.None) {
        // A shop whose job is still active is ignored. A finished job left in the map has isActive
        // false, so it does not block a new launch.
        if (jobs[shopId]?.isActive == true) return
        // This consumes a point saved by pause or resume. The job kind is reset to Full only when
        // no point exists. Example: pause a Competition job at listing 12, then resume;
        // Sellers(12) comes back, pendingJob stays Competition, and runShop continues at cursor
        // 12.
        val from = resumePoint.remove(shopId)
        if (from == null) pendingJob[shopId] = RefreshJob.Full
        pendingGate[shopId] = gate
        val start = from ?: startPointFor(pendingJob[shopId] ?: RefreshJob.Full)
        setState(shopId, RefreshState.Queued)
        context?.let { com.jalvolix.torob.service.RefreshForegroundService.start(it) }
        // The coroutine launches only after the state and gate are stored, because runShop reads
        // both. runShop and finishRun remove this entry when a run ends, fails or is locked.
        jobs[shopId] = scope.launch { runShop(shopId, start) }
    }

    /** Run a specific sub-job. */
    fun startJob(
        shopId: Long,
        job: RefreshJob,
        gate: GateAction = GateAction.Refresh,
    ) {
        // Same active-job guard as start. Unlike start, it drops any saved resume point and always
        // begins at the job's own start point. Its default gate Refresh makes runShop consult the
        // permit gate.
        if (jobs[shopId]?.isActive == true) return
        pendingJob[shopId] = job
        pendingGate[shopId] = gate
        resumePoint.remove(shopId)
        setState(shopId, RefreshState.Queued)
        context?.let { com.jalvolix.torob.service.RefreshForegroundService.start(it) }
        jobs[shopId] = scope.launch { runShop(shopId, startPointFor(job)) }
    }

    /**
     * Competition jobs go straight to the sellers phase at listing 0, skipping discovery and
     * paging. ProductsOnly and Full begin in the pages phase with ResumePoint's default page.
     */
    private fun startPointFor(job: RefreshJob): ResumePoint = when (job) {
        is RefreshJob.Competition, RefreshJob.CompetitionAll ->
            ResumePoint(ResumePoint.Phase.Sellers, productCursor = 0)
        RefreshJob.ProductsOnly, RefreshJob.Full ->
            ResumePoint(ResumePoint.Phase.Pages)
    }

    /** Pause one shop (or all shops). Saves the current phase cursor. */
    fun pauseAll() {
        // Iterates a copy of the keys because pause rewrites the map. pause ignores any shop that
        // is not Running or CaptchaRequired.
        _states.value.keys.toList().forEach { pause(it) }
    }

    fun pause(shopId: Long) {
        // Only Running and CaptchaRequired states carry a cursor to save. Any other state,
        // including Queued, returns without touching the job.
        val current = _states.value[shopId] ?: return
        val point = when (current) {
            is RefreshState.Running -> pointOf(current)
            is RefreshState.CaptchaRequired -> current.resume
            else -> return
        }
        // Cancelling the job delivers CancellationException at its next suspension. Cancelling the
        // gate also wakes a shop parked in await, so that shop ends too.
        jobs.remove(shopId)?.cancel()
        captchaGates.remove(shopId)?.cancel()

        // Counters are copied so the UI still shows progress while paused. Pushed and failed push
        // counts are not carried over.
        val paused = RefreshState.Paused(
            pct = current.pct,
            fetchedCount = if (current is RefreshState.Running) current.fetchedCount else if (current is RefreshState.CaptchaRequired) current.fetchedCount else 0,
            processedCount = when (current) {
                is RefreshState.Running -> current.processedCount
                is RefreshState.CaptchaRequired -> current.processedCount
                else -> 0
            },
            totalCount = when (current) {
                is RefreshState.Running -> current.totalCount
                is RefreshState.CaptchaRequired -> current.totalCount
                else -> null
            },
            resume = point,
        )
        setState(shopId, paused)
        // Also stored outside the state, so a later start call picks it up even without going
        // through resume.
        resumePoint[shopId] = point
    }

    /** Where a running shop continues: its sellers cursor, or the next page of its product list. */
    private fun pointOf(current: RefreshState.Running): ResumePoint =
        if (current.step == Step.RankingProducts) {
            // Example: a ranking run paused after 17 listings resumes at Sellers(17), the first
            // unprocessed listing.
            ResumePoint(ResumePoint.Phase.Sellers, productCursor = current.processedCount)
        } else {
            // Integer division counts only whole pages. Example: fetchedCount 50 gives 50 / 24 =
            // 2, so paging restarts at page 2 and fetches that page again.
            val pages = current.fetchedCount / PAGE_SIZE
            ResumePoint(ResumePoint.Phase.Pages, pages)
        }

    fun resume(shopId: Long) {
        val current = _states.value[shopId]
        // A Paused shop starts a new coroutine from its saved point. A CaptchaRequired shop
        // completes only its own gate, so its suspended request is retried in place. Any other
        // state does nothing.
        if (current is RefreshState.Paused) {
            resumePoint[shopId] = current.resume
            start(shopId)
        } else if (current is RefreshState.CaptchaRequired) {
            captchaGates.remove(shopId)?.complete(Unit)
        }
    }

    /** Called once the user has solved the CAPTCHA. */
    fun notifyCaptchaResolved() {
        // Resume every shop currently waiting at the CAPTCHA gate.
        val waiting = captchaGates.toMap()
        // The map is cleared before any gate completes. A retry that hits a new CAPTCHA then
        // registers a fresh gate that this call neither completes nor wipes out.
        captchaGates.clear()
        waiting.forEach { (_, deferred) -> deferred.complete(Unit) }
    }

    /**
     * Clears every per-shop entry, so the next start runs a Full job from the first page. Setting
     * Idle can also stop the foreground service when this was the last active shop.
     */
    fun stop(shopId: Long) {
        jobs.remove(shopId)?.cancel()
        captchaGates.remove(shopId)?.cancel()
        resumePoint.remove(shopId)
        pendingJob.remove(shopId)
        pendingGate.remove(shopId)
        setState(shopId, RefreshState.Idle)
    }

    /** Start [shopId] from zero (clears pause/CAPTCHA resume for that shop). */
    fun restartFresh(shopId: Long, gate: GateAction = GateAction.Refresh) {
        jobs.remove(shopId)?.cancel()
        captchaGates.remove(shopId)?.cancel()
        resumePoint.remove(shopId)
        pendingJob[shopId] = RefreshJob.Full
        pendingGate[shopId] = gate
        setState(shopId, RefreshState.Queued)
        context?.let { com.jalvolix.torob.service.RefreshForegroundService.start(it) }
        jobs[shopId] = scope.launch {
            runShop(shopId, ResumePoint(ResumePoint.Phase.Pages))
        }
    }

    fun cancelAll() {
        // Cancels every crawl and the captchaState collector. A cancelled scope cannot run later
        // launches, and the states map is left unchanged.
        scope.cancel()
    }

    // ─── Main crawl ────────────────────────────────────────────────────────

    private suspend fun runShop(shopId: Long, from: ResumePoint) {
        // A shop row deleted before launch ends as Failed without asking the permit gate.
        val shop = shopDao.byId(shopId) ?: run {
            setState(shopId, RefreshState.Failed("فروشگاه یافت نشد"))
            jobs.remove(shopId); return
        }
        // Ask the pre-start gate for permission for the action we're about to run.
        val gateAction = pendingGate.remove(shopId) ?: GateAction.None
        // GateAction.None skips the permit check. A missing permitGate counts as allowed. isImport
        // is true only for GateAction.Import.
        if (gateAction != GateAction.None) {
            val allowed = permitGate?.invoke(shop.externalId, gateAction == GateAction.Import) ?: true
            if (!allowed) {
                setState(shopId, RefreshState.Locked)
                jobs.remove(shopId)
                return
            }
        }
        try {
            // Read but not removed, so a restart through start after a pause or failure keeps the
            // same job kind.
            val job = pendingJob[shopId] ?: RefreshJob.Full
            when (job) {
                is RefreshJob.Competition, RefreshJob.CompetitionAll -> {
                    // CompetitionAll carries no id list, so null here makes fetchSellersAndCompute
                    // rank every listing returned by listForSync.
                    val ids = (job as? RefreshJob.Competition)?.listingIds
                    val cursor = if (from.phase == ResumePoint.Phase.Sellers) from.productCursor else 0
                    fetchSellersAndCompute(shopId, shop.externalId, cursor, ids)
                    finishRun(shopId, shop, recordImport = false)
                }
                RefreshJob.ProductsOnly -> {
                    runDiscoveryAndPages(shopId, shop, from, stopIfBelowLevel2 = false)
                    finishRun(shopId, shop, recordImport = false)
                }
                RefreshJob.Full -> {
                    // The level comes from the row loaded at start, so bumps made during this run
                    // do not change it. Example: a level-0 or level-1 shop stops after discovery,
                    // a level-2 shop also pages, and level 3 or more adds the sellers phase and
                    // records the import.
                    val level = shop.importLevel
                    // A Full run resumed at the Sellers phase skips discovery and paging entirely.
                    if (from.phase == ResumePoint.Phase.Pages) {
                        val stopped = runDiscoveryAndPages(shopId, shop, from, stopIfBelowLevel2 = true)
                        if (stopped) {
                            finishRun(shopId, shop, recordImport = false)
                            return
                        }
                    }
                    if (level >= 3) {
                        val cursor = if (from.phase == ResumePoint.Phase.Sellers) from.productCursor else 0
                        fetchSellersAndCompute(shopId, shop.externalId, cursor)
                        shopDao.bumpImportLevel(shopId, 3)
                    }
                    finishRun(shopId, shop, recordImport = level >= 3)
                }
            }
        } catch (e: CancellationException) {
            // Pause and stop cancel the coroutine. Rethrowing keeps that from being reported as
            // Failed; those callers already set the state and removed the job.
            throw e
        } catch (e: Throwable) {
            // Resume points written by the loops stay in resumePoint, so a later start continues
            // after the last finished page or listing instead of from zero.
            val msg = humanizeError(e)
            setState(shopId, RefreshState.Failed(msg))
            events?.importFailed(shop.externalId, shop.displayName, msg)
            jobs.remove(shopId)
        }
    }

    /** Shared discovery + product-page phase; returns true if stopped early. */
    private suspend fun runDiscoveryAndPages(
        shopId: Long,
        shop: ShopEntity,
        from: ResumePoint,
        stopIfBelowLevel2: Boolean = false,
    ): Boolean {
        // 3% marks the discovery step before any page count is known.
        setState(shopId, RefreshState.Running(3, "در حال شناسایی فروشگاه...", step = Step.Discovering))
        // Discovery is best-effort: a failure here is swallowed, and only the name, meta and
        // level-1 bump are lost. A cancellation (pause, stop) is not a failure and ends the run.
        runCatching {
            // Inside runCatching, a CAPTCHA still suspends and waits, because retryingOnCaptcha
            // handles it first. Only other errors are swallowed.
            val details = retryingOnCaptcha(shopId) {
                api.fetchShopDetails(shop.externalId)
            }
            // Falls back to normalizeName. If both names are blank, the meta update is skipped but
            // the level-1 bump still runs.
            val displayName = details.name?.takeIf { it.isNotBlank() }
                ?: details.normalizeName?.takeIf { it.isNotBlank() }
            val logo = details.shopLogo?.takeIf { it.isNotBlank() }
            if (displayName != null) shopDao.updateMeta(shopId, displayName, details.domain, details.city, logo)
            shopDao.bumpImportLevel(shopId, 1)
        }.onFailure { if (it is CancellationException) throw it }

        // Checks the level loaded before discovery, not the level-1 bump just written.
        if (stopIfBelowLevel2 && shop.importLevel < 2) return true
        // Pages start at the resume point's next page, which is the page after the last one fully
        // stored.
        fetchPages(shopId, shop.externalId, from.nextPage)
        shopDao.bumpImportLevel(shopId, 2)
        return false
    }

    private suspend fun finishRun(shopId: Long, shop: ShopEntity, recordImport: Boolean) {
        // The completed total is the number of listings stored for the shop, not the number
        // fetched in this run.
        val total = listingDao.countForShop(shopId)
        shopDao.updateSyncResult(shopId, System.currentTimeMillis(), total)
        setState(shopId, RefreshState.Complete(total, total, 0L))
        if (recordImport) {
            events?.importCompleted(shop.externalId, shop.displayName, total)
            catalogSync?.pushAfterCrawl(shopId)
        }
        // Clearing the point makes the next start a fresh Full run.
        resumePoint.remove(shopId)
        jobs.remove(shopId)
    }

    // ─── Phase 1 — page the list (24 per page) ───────────────────────────

    private suspend fun fetchPages(shopId: Long, externalId: String, fromPage: Int) {
        var page = fromPage
        // An estimate for a resumed run. Example: fromPage 3 starts the count at 72, the items on
        // pages 0 to 2.
        var fetched = page * PAGE_SIZE
        var total: Int? = null

        setState(
            shopId,
            RefreshState.Running(
                pct = computePctPhase1(fetched, total),
                message = "در حال خواندن لیست محصولات از ترب...",
                fetchedCount = fetched,
                processedCount = 0,
                totalCount = total,
                step = Step.FetchingProducts,
            ),
        )

        while (true) {
            val resp = retryingOnCaptcha(shopId, resume = ResumePoint(ResumePoint.Phase.Pages, page), fetched = fetched, total = total) {
                api.fetchProducts(externalId, page)
            }
            // A response with total 0 keeps the last positive total rather than erasing it.
            if (resp.total > 0) total = resp.total

            for (dto in resp.items) {
                // Items without a randomKey or with a blank composed title are skipped and not
                // counted.
                val key = dto.randomKey ?: continue
                val title = dto.composedName()
                if (title.isBlank()) continue

                val productId = productDao.upsertCanonical(
                    ProductEntity(
                        randomKey = key,
                        name = title,
                        category = CategoryExtractor.extract(title),
                        imageUrl = dto.imageUrl,
                        webUrl = dto.webUrl,
                    ),
                )
                // A product id of 0 means no product row was available, so no listing is written
                // and fetched does not grow.
                if (productId != 0L) {
                    val price = dto.parsedPrice()
                    listingDao.upsertListing(
                        shopId = shopId,
                        productId = productId,
                        prk = key,
                        price = price,
                        priceText = dto.priceText,
                        isAvailable = true,
                    )
                    // Only stored items count. pointOf therefore divides a count that can be
                    // smaller than pages times 24.
                    fetched += 1
                }
            }

            page += 1
            // Written after the page's items are stored, so a pause resumes at the first page not
            // yet read.
            resumePoint[shopId] = ResumePoint(ResumePoint.Phase.Pages, page)

            setState(
                shopId,
                RefreshState.Running(
                    pct = computePctPhase1(fetched, total),
                    message = pagesMessage(fetched, total),
                    fetchedCount = fetched,
                    processedCount = 0,
                    totalCount = total,
                    step = Step.FetchingProducts,
                ),
            )

            // Stops on the page that reports no next page, so the last page is not followed by a
            // pace wait.
            if (!resp.hasNext) break
            pace()
        }
    }

    // ─── Phase 2 — read sellers + rank our listing ────────────────────────

    private suspend fun fetchSellersAndCompute(
        shopId: Long,
        myExternalId: String,
        fromIndex: Int,
        onlyListingIds: List<Long>? = null,
    ) {
        // A subset job ranks only the given listing ids of this shop.
        val listings = if (onlyListingIds == null) listingDao.listForSync(shopId)
                       else listingDao.listForSyncSubset(shopId, onlyListingIds)
        if (listings.isEmpty()) return

        val total = listings.size
        // Clamped into 0..total. Example: cursor 30 with 20 listings gives 20, so the loop body
        // never runs.
        var processed = fromIndex.coerceAtLeast(0).coerceAtMost(total)
        var succeeded = 0
        var failed = 0

        setState(
            shopId,
            RefreshState.Running(
                pct = computePctPhase2(processed, total),
                message = "در حال مقایسه‌ی قیمت و ثبت در سرور (${processed.toFa()} از ${total.toFa()})...",
                fetchedCount = total,
                processedCount = processed,
                totalCount = total,
                step = Step.RankingProducts,
            ),
        )

        var i = processed
        while (i < total) {
            // At indexes 8, 16, 24 and so on, the pace below adds to the pace at the end of the
            // previous iteration, doubling the wait before those requests.
            val listing = listings[i]
            // Extra pause every DECOY_EVERY_N items.
            if (i > 0 && i % DECOY_EVERY_N == 0) pace()

            // The CAPTCHA resume point is the current index, so a pause while waiting restarts at
            // this same listing.
            val sellers = retryingOnCaptcha(
                shopId, resume = ResumePoint(ResumePoint.Phase.Sellers, productCursor = i),
                fetched = i, total = total,
            ) { api.fetchSellers(listing.randomKey) }

            val availableSellers = mutableListOf<SellerInfo>()

            for (s in sellers) {
                // Sellers without a shop id or offer key are skipped. They are not added to
                // availableSellers, so deleteCompetitorsNotIn below removes their rows.
                val extShopId = s.shopIdString() ?: continue
                val offerKey = s.prk ?: continue
                val price = s.parsedPrice()
                val priceText = s.priceText
                val isAvail = s.availability
                // A case-insensitive match on external id marks the shop's own offer, which
                // updates the existing listing instead of inserting one.
                val isMe = extShopId.equals(myExternalId, true)

                if (isMe) {
                    listingDao.updateOffer(listing.listingId, offerKey, price, priceText, isAvail, System.currentTimeMillis())
                    availableSellers.add(SellerInfo(shopId, true, price, isAvail))
                } else {
                    // An unknown competitor is inserted at import level 0. If insertIgnore returns
                    // 0 or less, the row already existed, so it is read again; if it is still
                    // missing, the seller is skipped.
                    val compShopId = shopDao.byExternalId(extShopId)?.id ?: run {
                        val name = (s.shopName ?: "").ifBlank { "فروشگاه $extShopId" }
                        val torobUrl = "https://torob.com/shop/$extShopId/"
                        val newId = shopDao.insertIgnore(
                            ShopEntity(
                                externalId = extShopId,
                                displayName = name,
                                importLevel = 0,
                                domain = s.shopName2,
                                city = null,
                                url = torobUrl,
                            )
                        )
                        if (newId > 0) newId else shopDao.byExternalId(extShopId)?.id
                    } ?: continue

                    listingDao.upsertListing(compShopId, listing.productId, offerKey, price, priceText, isAvail)
                    availableSellers.add(SellerInfo(compShopId, false, price, isAvail))
                }
            }

            // Keep DB in sync with live Torob sellers (removes competitors that left the row).
            listingDao.deleteCompetitorsNotIn(listing.productId, availableSellers.map { it.shopRowId }.toSet())

            // Rank by price among available sellers that have a price.
            val avail = availableSellers.filter { it.isAvailable && it.price != null }
            // Example: available prices 100 (competitor), 90 (own), 120 sort to 90, 100, 120. That
            // gives rank 1, cheapest 90 and sellersCount 3. sortedBy is stable, so ties keep
            // seller order. An own offer that is unavailable or unpriced leaves the rank null.
            val sorted = avail.sortedBy { it.price }

            val cheapestPrice = sorted.firstOrNull()?.price
            var myRank: Int? = null
            val myIdx = sorted.indexOfFirst { it.isMyShop }
            if (myIdx >= 0) myRank = myIdx + 1

            val cost = listing.costPrice
            // Compares the cheapest available price with the listing's stored cost through
            // isUnderCost.
            val belowCost = isUnderCost(cheapestPrice, cost)

            // sellersCount counts only available sellers with a price, not every seller returned.
            listingDao.updateSnapshot(
                id = listing.listingId,
                rank = myRank,
                sellersCount = sorted.size,
                lowestPrice = cheapestPrice,
                underCost = belowCost,
                at = System.currentTimeMillis(),
            )

            // Push this product to the catalog; on failure retry once after a short delay.
            var syncOk = false
            // Without catalogSync, pushes are skipped and both counters stay 0. Otherwise each
            // product gets at most two attempts, 500 ms apart.
            if (catalogSync != null) {
                syncOk = catalogSync.pushProductChunk(shopId, listing.productId)
                if (!syncOk) {
                    delay(500)
                    syncOk = catalogSync.pushProductChunk(shopId, listing.productId)
                }
                if (syncOk) succeeded += 1 else failed += 1
            }

            processed = i + 1
            i = processed
            // Saved after the listing is fully handled, so a pause continues with the next one.
            resumePoint[shopId] = ResumePoint(ResumePoint.Phase.Sellers, productCursor = processed)
            // Once any push fails, the failure message replaces the progress message for the rest
            // of the run.
            val statusMsg = if (failed > 0) {
                "در حال به‌روزرسانی (${failed.toFa()} محصول خطا داشتند - به پشتیبانی اطلاع دهید)"
            } else {
                "در حال دریافت از ترب و ثبت لایو محصولات در سرور (${processed.toFa()} از ${total.toFa()})..."
            }
            
            setState(
                shopId,
                RefreshState.Running(
                    pct = computePctPhase2(processed, total),
                    message = statusMsg,
                    fetchedCount = total,
                    processedCount = processed,
                    totalCount = total,
                    pushedCount = succeeded,
                    failedPushedCount = failed,
                    step = Step.RankingProducts,
                ),
            )
            // There is no wait after the last listing, so the run finishes as soon as it is done.
            if (processed < total) pace()
        }
    }

    // ─── CAPTCHA retry wrapper ────────────────────────────────────────────

    /**
     * Runs [block]; on [CaptchaRequiredException] waits until the gate is
     * released by [notifyCaptchaResolved] or [resume], then retries.
     */
    private suspend fun <T> retryingOnCaptcha(
        shopId: Long,
        resume: ResumePoint = ResumePoint(ResumePoint.Phase.Pages),
        fetched: Int = 0,
        total: Int? = null,
        block: suspend () -> T,
    ): T {
        // Loops for as long as block keeps throwing CaptchaRequiredException; any other exception
        // goes straight to the caller.
        while (true) {
            try { return block() } catch (e: CaptchaRequiredException) {
                val captchaUrl = e.failedUrl ?: WEBSITE_CAPTCHA_URL
                lastCaptchaUrl = captchaUrl
                lastCaptchaModeHint = ""

                // The percentage is carried over from the shop's current state so the bar does not
                // jump while waiting.
                val pct = _states.value[shopId]?.pct ?: 0
                // Example: in the Pages phase with fetched 48, the shop shows 48 fetched and 0
                // processed. In the Sellers phase with index 12 of 40, it shows 40 fetched and 12
                // processed.
                val fetchDisp = if (resume.phase == ResumePoint.Phase.Pages) fetched else (total ?: fetched)
                val procDisp = if (resume.phase == ResumePoint.Phase.Pages) 0 else fetched
                setState(
                    shopId,
                    RefreshState.CaptchaRequired(
                        pct = pct,
                        fetchedCount = fetchDisp,
                        processedCount = procDisp,
                        totalCount = total,
                        resume = resume,
                    ),
                )

                // A new gate for each hit. await throws CancellationException when pause or stop
                // cancels it, which ends the run.
                val gate = CompletableDeferred<Unit>()
                captchaGates[shopId] = gate
                gate.await()

                // This interim state carries no push counts until the calling loop sets its next
                // state.
                setState(
                    shopId,
                    RefreshState.Running(
                        pct = pct,
                        message = "در حال ادامه پس از کپچا...",
                        fetchedCount = fetchDisp,
                        processedCount = procDisp,
                        totalCount = total,
                        step = if (resume.phase == ResumePoint.Phase.Sellers) Step.RankingProducts else Step.FetchingProducts,
                    ),
                )
            }
        }
    }

    private fun setState(shopId: Long, state: RefreshState) {
        val previous = _states.value[shopId]
        _states.update { it + (shopId to state) }
        // Emits only on entry into CaptchaRequired, so repeated CAPTCHA states for a shop that is
        // already waiting send no new event.
        if (state is RefreshState.CaptchaRequired && previous !is RefreshState.CaptchaRequired) {
            _captchaEvents.tryEmit(shopId)
            events?.captchaHit(shopId)
        }
        // The service start is repeated on every change while any shop is Queued, Running or
        // CaptchaRequired. Stop is sent only when this shop was active and no active shop remains.
        context?.let { ctx ->
            val active = { it: RefreshState? -> it is RefreshState.Running || it is RefreshState.CaptchaRequired || it is RefreshState.Queued }
            if (_states.value.values.any(active)) {
                com.jalvolix.torob.service.RefreshForegroundService.start(ctx)
            } else if (active(previous)) {
                // The last active shop has ended: the service is no longer needed.
                com.jalvolix.torob.service.RefreshForegroundService.stop(ctx)
            }
        }
    }

    /**
     * Example: total 100 and fetched 95 leaves 5 remaining, which picks the almost-done message.
     * fetched above total clamps remaining to 0.
     */
    private fun pagesMessage(fetched: Int, total: Int?): String {
        if (total == null || total <= 0) {
            return "در حال خواندن محصولات (${fetched.toFa()} تا اینجا)"
        }
        val remaining = (total - fetched).coerceAtLeast(0)
        return when {
            remaining == 0 -> "همه‌ی ${total.toFa()} محصول دریافت شد"
            remaining <= 10 -> "کم مونده — ${remaining.toFa()} محصول دیگر"
            else -> "در حال خواندن محصولات (${fetched.toFa()} از ${total.toFa()})"
        }
    }

    private fun humanizeError(t: Throwable): String {
        // Falls back to the class name, then to a fixed text, when the exception has no message.
        val msg = t.message ?: t::class.simpleName ?: "خطای ناشناخته"
        val lower = msg.lowercase()
        // Checks lowercase substrings in order, so a message containing both "captcha" and
        // "timeout" gets the CAPTCHA text. The fallback keeps at most 120 characters.
        return when {
            "captcha" in lower || "anti-bot" in lower -> "ترب کپچا می‌خواهد"
            "timeout" in lower -> "ارتباط با ترب کند است"
            "rate" in lower -> "ترب موقتاً دسترسی را محدود کرده"
            else -> "خطا: ${t.message?.take(120) ?: "ناشناخته"}"
        }
    }

    private fun computePctPhase1(fetched: Int, total: Int?): Int {
        if (total == null || total == 0) return 5
        // Phase 1 spans 5 to 49%. Example: 48 of 96 gives 48 * 45 / 96 = 22, plus 5, which is 27.
        // An unknown or zero total stays at 5.
        return ((fetched.coerceAtMost(total) * 45) / total + 5).coerceIn(5, 49)
    }

    private fun computePctPhase2(processed: Int, total: Int): Int {
        if (total == 0) return 100
        // Phase 2 spans 50 to 99%. Example: 10 of 40 gives 10 * 49 / 40 = 12, plus 50, which is
        // 62. Finishing reads 99; only a zero total returns 100.
        return ((processed.coerceAtMost(total) * 49) / total + 50).coerceIn(50, 99)
    }

    companion object {
        /**
         * Converts between item counts and page numbers in pointOf and fetchPages.
         */
        private const val PAGE_SIZE = 24
        private const val WEBSITE_CAPTCHA_URL = "https://torob.com/"
        /**
         * Every eighth listing gets an extra pace wait in fetchSellersAndCompute.
         */
        private const val DECOY_EVERY_N = 8
    }
}
