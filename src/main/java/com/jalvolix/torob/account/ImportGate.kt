package com.jalvolix.torob.account

import com.jalvolix.torob.account.store.AccountState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.channels.BufferOverflow

/**
 * Client-side import paywall/permit gate.
 *
 * [account] is kept live so a subscription that lapses mid-session re-locks the
 * gate. [permit] asks the server per import ([AccountRepository.importPermit]);
 * on a denial the UI shows the paywall (via [paywallEvents]).
 */
class ImportGate(private val repo: AccountRepository) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Live entitlement snapshot; defaults to an empty/unauthenticated state. */
    val account: StateFlow<AccountState> = repo.state.stateIn(
        scope,
        SharingStarted.Eagerly,
        AccountState(null, null, null, 0L),
    )

    /**
     * With DROP_OLDEST, tryEmit never suspends or fails. Beyond four pending ticks the oldest are
     * discarded. With no replay, a tick sent while nothing collects is lost.
     */
    private val _paywallEvents = MutableSharedFlow<Unit>(
        extraBufferCapacity = 4,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /** One-shot signal that a protected action was denied; the UI opens the paywall. */
    val paywallEvents: SharedFlow<Unit> = _paywallEvents.asSharedFlow()

    /**
     * Synchronous, non-mutating lock decision for the UI. Nothing is locked with an
     * active local subscription. Otherwise only a full import can be unlocked, and
     * only while [externalId] is still eligible for the free import.
     */
    fun locked(externalId: String, needsFullImport: Boolean): Boolean {
        val state = account.value
        if (state.hasActiveSubLocal()) return false
        // Partial imports stay locked without a subscription. For a full import, the lock lifts
        // only while this shop is free-import eligible.
        return !needsFullImport || !state.freeImportEligible(externalId)
    }

    /**
     * Ask the server to authorize this import attempt for [externalId]. Returns true
     * when allowed. On denial emits a [paywallEvents] tick and returns false. Any
     * error also degrades to a denial. A locally-active subscription
     * short-circuits to true without a round-trip.
     */
    suspend fun permit(externalId: String, isFullImport: Boolean): Boolean {
        // No paywall tick is emitted on this path.
        if (account.value.hasActiveSubLocal()) return true
        val action = when {
            isFullImport -> "import"
            else -> "refresh"
        }
        // A network or server error counts as a denial, so it also opens the paywall.
        val granted = runCatching { repo.importPermit(externalId, action) }.getOrDefault(false)
        if (!granted) _paywallEvents.tryEmit(Unit)
        return granted
    }
}
