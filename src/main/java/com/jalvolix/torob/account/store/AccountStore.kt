/*
 * Keeps the signed-in session (token, user and subscription as JSON, last-sync time and the
 * free-import shop lock) in a Preferences DataStore and publishes it as a Flow of AccountState.
 * Every emission goes through toState, which also refreshes two volatile mirrors (token and admin
 * flag) and tags crash reports with the user id. The mirrors let tokenSnapshot and isAdminSnapshot
 * answer synchronously. They follow disk only while state is collected or a write method sets
 * them, so calling ensureCached early spares tokenSnapshot its blocking fallback.
 */
package com.jalvolix.torob.account.store

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.jalvolix.torob.account.api.SubscriptionDto
import com.jalvolix.torob.account.api.UserDto
import com.jalvolix.torob.observability.Crash
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

// DataStore یک نمونه برای هر نام فایل: یک بار، سطح فایل.
private val Context.accountDataStore: DataStore<Preferences> by preferencesDataStore(name = "jalvolix_account")

class AccountStore(context: Context) {

    // applicationContext keeps the store from holding on to a shorter-lived Context such as an
    // Activity.
    private val ds = context.applicationContext.accountDataStore

    // Stored JSON carrying fields the DTO classes don't declare still decodes instead of failing.
    private val json = Json { ignoreUnknownKeys = true }

    // These key names are the on-disk format; renaming one leaves existing stored values unread.
    private val keyToken: Preferences.Key<String> = stringPreferencesKey("token")

    private val keyUserJson: Preferences.Key<String> = stringPreferencesKey("user_json")

    private val keySubJson: Preferences.Key<String> = stringPreferencesKey("sub_json")

    // Epoch milliseconds, unlike the seconds used by hasActiveSubLocal.
    private val keyUpdatedAt: Preferences.Key<Long> = longPreferencesKey("updated_at")

    // An empty value means no shop is locked yet; AccountState treats a blank lock as eligible for
    // any shop.
    private val keyFreeImportShop: Preferences.Key<String> = stringPreferencesKey("free_import_shop")

    // In-memory mirrors of the persisted state, readable synchronously from any thread.
    // Kept volatile for cross-thread visibility; updated whenever toState() maps a DataStore emission.
    @Volatile private var cachedToken: String? = null
    @Volatile private var cachedIsAdmin: Boolean = false

    // The mapping has side effects on the mirrors and on Crash, so they track the disk only while
    // something collects this flow.
    val state: Flow<AccountState> = ds.data.map { prefs -> prefs.toState() }

    suspend fun saveSession(
        token: String,
        user: UserDto,
        subscription: SubscriptionDto?,
        freeImportShop: String = "",
    ) {
        // All fields change in one edit transaction, so collectors never see a token and a user
        // from different sessions.
        ds.edit { prefs ->
            prefs[keyToken] = token
            prefs[keyUserJson] = json.encodeToString(UserDto.serializer(), user)
            // The default "" overwrites any earlier lock, leaving free import open to any shop.
            prefs[keyFreeImportShop] = freeImportShop
            cachedIsAdmin = user.isAdmin
            if (subscription != null) {
                prefs[keySubJson] = json.encodeToString(SubscriptionDto.serializer(), subscription)
            } else {
                // Removing the key makes toState yield a null subscription instead of keeping the
                // previous session's one.
                prefs.remove(keySubJson)
            }
            prefs[keyUpdatedAt] = System.currentTimeMillis()
        }
    }

    // Changes only the lock; updatedAt stays as it was.
    suspend fun updateFreeImportShop(freeImportShop: String) {
        ds.edit { prefs ->
            prefs[keyFreeImportShop] = freeImportShop
        }
    }

    suspend fun updateUser(user: UserDto) {
        ds.edit { prefs ->
            prefs[keyUserJson] = json.encodeToString(UserDto.serializer(), user)
            prefs[keyUpdatedAt] = System.currentTimeMillis()
        }
        // Set after edit returns, so a write that throws leaves the mirror unchanged.
        cachedIsAdmin = user.isAdmin
    }

    suspend fun updateSubscription(subscription: SubscriptionDto?) {
        ds.edit { prefs ->
            if (subscription != null) {
                prefs[keySubJson] = json.encodeToString(SubscriptionDto.serializer(), subscription)
            } else {
                prefs.remove(keySubJson)
            }
            prefs[keyUpdatedAt] = System.currentTimeMillis()
        }
    }

    // Wipes every key, the free-import lock included, then resets the mirrors and untags crash
    // reports.
    suspend fun clear() {
        ds.edit { prefs -> prefs.clear() }
        cachedToken = null
        cachedIsAdmin = false
        Crash.setUser(null)
    }

    /** Snapshot of the admin flag, read from the cached in-memory mirror. */
    fun isAdminSnapshot(): Boolean = cachedIsAdmin

    /** Primes the cached token from the persisted state. */
    suspend fun ensureCached() {
        // state.first() runs toState, so the admin flag and crash user are refreshed as well.
        cachedToken = state.first().token
    }

    /** Blocking read of the persisted token. Prefers the in-memory mirror; falls back to a blocking DataStore read when nothing is cached. */
    fun tokenSnapshot(): String? {
        // When the mirror is null, as after clear, every call falls through to the blocking read.
        cachedToken?.let { return it }
        // Blocks the calling thread until DataStore delivers its first value.
        return runBlocking {
            val captured: String? = ds.data.first()[keyToken]
            cachedToken = captured
            captured
        }
    }

    /** Update the in-memory token mirror. */
    fun setCachedToken(token: String?) {
        // Only the mirror changes; the next state emission replaces it with the persisted token.
        cachedToken = token
    }

    private fun Preferences.toState(): AccountState {
        val tok = this[keyToken]
        val userJson = this[keyUserJson]
        // JSON that fails to decode gives a null user instead of an exception, so isLoggedIn is
        // false even if a token exists.
        val user = userJson?.let { runCatching { json.decodeFromString(UserDto.serializer(), it) }.getOrNull() }
        val subJson = this[keySubJson]
        val sub = subJson?.let { runCatching { json.decodeFromString(SubscriptionDto.serializer(), it) }.getOrNull() }
        return AccountState(
            token = tok,
            user = user,
            subscription = sub,
            updatedAt = this[keyUpdatedAt] ?: 0L,
            freeImportShop = this[keyFreeImportShop] ?: "",
        ).also {
            cachedToken = tok
            // A missing or undecodable user counts as not admin.
            cachedIsAdmin = user?.isAdmin == true
            // Tag crash reports with the signed-in user's id.
            Crash.setUser(user?.id)
        }
    }
}
