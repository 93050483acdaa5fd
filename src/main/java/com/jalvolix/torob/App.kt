/*
 * Builds the app's long-lived objects once in onCreate and keeps them in lateinit fields for the
 * screens to read. Crash reporting is set up first, then one JSON instance, one OkHttp client and
 * the database. The account store comes next, and everything else is built from these in
 * dependency order: each constructor takes only parts created above it. Reading a field before
 * onCreate has run throws UninitializedPropertyAccessException.
 */
package com.jalvolix.torob

import android.app.Application
import com.jalvolix.torob.account.AccountRepository
import com.jalvolix.torob.account.ImportGate
import com.jalvolix.torob.account.api.AccountApi
import com.jalvolix.torob.account.store.AccountStore
import com.jalvolix.torob.analytics.EventTracker
import com.jalvolix.torob.catalog.CatalogApi
import com.jalvolix.torob.catalog.CatalogRepository
import com.jalvolix.torob.catalog.CatalogSync
import com.jalvolix.torob.catalog.StoreLinkResolver
import com.jalvolix.torob.data.api.HttpFactory
import com.jalvolix.torob.data.api.TorobApi
import com.jalvolix.torob.data.api.WebViewBridge
import com.jalvolix.torob.data.api.WebViewCookieJar
import com.jalvolix.torob.data.db.AppDatabase
import com.jalvolix.torob.domain.refresh.RefreshManager
import com.jalvolix.torob.observability.Crash

/**
 * Creates every long-lived part of the app once and hands them to the screens.
 *
 * The app server's address is the setting `torob.server.url` (a system property), defaulting to
 * [BuildConfig.SERVER_URL].
 */
class App : Application() {
    lateinit var database: AppDatabase
    lateinit var accountStore: AccountStore
    lateinit var accountApi: AccountApi
    lateinit var accountRepository: AccountRepository
    lateinit var importGate: ImportGate
    lateinit var eventTracker: EventTracker
    lateinit var webViewBridge: WebViewBridge
    lateinit var api: TorobApi
    lateinit var catalogApi: CatalogApi
    lateinit var catalogRepository: CatalogRepository
    lateinit var catalogSync: CatalogSync
    lateinit var storeLinkResolver: StoreLinkResolver
    lateinit var refreshManager: RefreshManager

    override fun onCreate() {
        super.onCreate()
        Crash.init(this)
        val serverUrl = System.getProperty("torob.server.url") ?: BuildConfig.SERVER_URL
        val json = HttpFactory.json
        // This one client is shared by AccountApi, EventTracker and CatalogApi, so all three use
        // the same cookie jar.
        val http = HttpFactory.okHttp(WebViewCookieJar(), debug = BuildConfig.DEBUG)
        database = AppDatabase.get(this)
        accountStore = AccountStore(this)
        // A lambda rather than a value, so every call reads the store's token at that moment,
        // including a token saved after startup.
        val tokenProvider = { accountStore.tokenSnapshot() }
        accountApi = AccountApi(http, json, serverUrl, tokenProvider)
        accountRepository = AccountRepository(accountApi, accountStore)
        importGate = ImportGate(accountRepository)
        eventTracker = EventTracker(database.eventDao(), http, json, serverUrl, BuildConfig.VERSION_NAME, tokenProvider)
        webViewBridge = WebViewBridge(this)
        // TorobApi is built on the WebView bridge and JSON only; it does not get the OkHttp
        // client.
        api = TorobApi(webViewBridge, json)
        catalogApi = CatalogApi(http, json, serverUrl, tokenProvider)
        catalogRepository = CatalogRepository(catalogApi, database.shopDao(), database.productDao(), database.listingDao())
        catalogSync = CatalogSync(
            accountStore, database.shopDao(), database.productDao(), database.listingDao(),
            database.catalogDao(), catalogApi,
        )
        storeLinkResolver = StoreLinkResolver(api, webViewBridge, catalogApi)
        // permitGate is passed as a function that forwards to importGate.permit, so RefreshManager
        // never holds the gate itself.
        refreshManager = RefreshManager(
            api, database.shopDao(), database.productDao(), database.listingDao(),
            events = eventTracker,
            catalogSync = catalogSync,
            permitGate = { externalId, isImport -> importGate.permit(externalId, isImport) },
            context = this,
        )
    }
}
