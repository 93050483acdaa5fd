package com.jalvolix.torob.account

import com.jalvolix.torob.account.api.AccountApi
import com.jalvolix.torob.account.api.ApiException
import com.jalvolix.torob.account.api.CatalogItemDto
import com.jalvolix.torob.account.api.MeResp
import com.jalvolix.torob.account.api.SubscriptionDto
import com.jalvolix.torob.account.api.VersionCheckResp
import com.jalvolix.torob.account.store.AccountState
import com.jalvolix.torob.account.store.AccountStore
import com.jalvolix.torob.BuildConfig
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

/**
 * Single source of truth for account/auth/licensing state. Also keeps the
 * cached access token in [AccountStore] in step with the persisted session.
 */
class AccountRepository(
    private val api: AccountApi,
    private val store: AccountStore,
) {
    val state: Flow<AccountState> = store.state

    /** Step 1. Returns the OTP TTL in seconds. */
    suspend fun requestOtp(phone: String): Int =
        api.otpRequest(phone).expiresIn

    data class VerifyResult(val firstLogin: Boolean, val hasSubscription: Boolean, val subscriptionActive: Boolean)

    /**
     * Step 2. On success: cache the token in memory and persist the full
     * session to the store.
     */
    suspend fun verifyOtp(phone: String, code: String): VerifyResult {
        val resp = api.otpVerify(phone, code)
        /**
         * The in-memory token is set before the session is persisted, so it is in place even if
         * the persist step fails.
         */
        store.setCachedToken(resp.token)
        store.saveSession(resp.token, resp.user, resp.subscription, resp.freeImportShop)
        return VerifyResult(
            firstLogin = resp.firstLogin,
            hasSubscription = resp.subscription != null,
            subscriptionActive = resp.subscription?.isActive == true,
        )
    }

    /**
     * Refresh the user/entitlement snapshot. An unauthorized response signs the
     * user out locally before the error is rethrown.
     */
    suspend fun refreshMe(): SubscriptionDto? = readMe().subscription

    /** Reads the account from the server and stores it; see [refreshMe] for errors. */
    private suspend fun readMe(): MeResp {
        try {
            val me = api.me()
            store.updateUser(me.user)
            store.updateSubscription(me.subscription)
            store.updateFreeImportShop(me.freeImportShop)
            return me
        } catch (e: ApiException) {
            // Only an unauthorized error clears local state. The error is still rethrown, so
            // callers see the failure even after signing out.
            if (e.isUnauthorized) logout()
            throw e
        }
    }

    /**
     * Probes the app server up to [attempts] times, a second apart. Any answer from the server,
     * an error status included, counts as reachable; only failed connections are retried.
     */
    suspend fun isServerReachable(attempts: Int): Boolean = withContext(Dispatchers.IO) {
        repeat(attempts) { i ->
            try {
                api.versionCheck("user", BuildConfig.VERSION_NAME)
                return@withContext true
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiException) {
                return@withContext true
            } catch (e: Exception) {
                if (i < attempts - 1) delay(1_000)
            }
        }
        false
    }

    /**
     * The signed-in account read from the server and stored locally; null when it cannot be
     * read. An unauthorized answer signs the user out locally.
     */
    suspend fun getMe(): MeResp? = try {
        readMe()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }

    /**
     * Ask the server whether [action] for [externalId] is allowed. The server is
     * authoritative; a free-import grant is mirrored locally so that shop is
     * remembered as the free one.
     */
    suspend fun importPermit(externalId: String, action: String): Boolean {
        val resp = api.importPermit(externalId, action)
        // Only a grant with reason "free_import" marks this shop as the free one. Other grants
        // leave the stored free-import shop unchanged.
        if (resp.granted && resp.reason == "free_import") {
            store.updateFreeImportShop(externalId)
        }
        return resp.granted
    }

    /** Starts a Zarinpal payment and returns the payment URL. */
    suspend fun zarinpalInitiate(sku: String): String =
        api.zarinpalInitiate(sku).paymentUrl

    /** Fetch the plan catalog for [gateway]; defaults to Zarinpal. */
    suspend fun catalog(gateway: String = "zarinpal"): List<CatalogItemDto> =
        api.catalog(gateway).items

    suspend fun versionCheck(currentVersion: String): VersionCheckResp =
        api.versionCheck("user", currentVersion)

    /** Best-effort server logout, then wipe local state. */
    suspend fun logout() {
        // A failed or rejected server logout must not stop the local wipe.
        runCatching { api.logout() }
        store.clear()
        // Cleared along with the store so no stale token outlives the persisted session.
        store.setCachedToken(null)
    }
}
