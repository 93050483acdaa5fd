package com.jalvolix.torob.catalog

import android.util.Log
import com.jalvolix.torob.data.api.TorobApi
import com.jalvolix.torob.data.api.WebViewBridge
import com.jalvolix.torob.data.api.shopIdString
import io.sentry.android.core.SentryLogcatAdapter
import java.util.concurrent.CancellationException

/**
 * Links a Torob product to the shop's own product:
 * 1. Torob API → this shop's own `page_url` for the product (gives up if the shop
 *    has no listing for it).
 * 2. Hidden WebView (via [bridge]) → follows the redirect to the store's own
 *    product page, capturing the final URL.
 * 3. [catalogApi] → maps that URL to a store product.
 */
class StoreLinkResolver(
    private val torobApi: TorobApi,
    private val bridge: WebViewBridge,
    private val catalogApi: CatalogApi,
) {
    sealed interface Outcome {
        data class Resolved(
            val storeProductId: String,
            val storeEditUrl: String,
            val storeName: String,
        ) : Outcome

        /** The shop has no listing for this product on Torob. */
        data object NotSoldByShop : Outcome

        /** The URL was captured, but the mapping found no store product. */
        data class NeedsSync(val pageUrl: String) : Outcome

        /** Redirect failure or an error while resolving the mapping. */
        data class Failed(val reason: String) : Outcome
    }

    suspend fun resolve(
        shopExternalId: String,
        torobRandomKey: String,
    ): Outcome {
        // A failed seller fetch and a missing listing both come back as null, so either one ends
        // as NotSoldByShop.
        val pageUrl = findOwnPageUrl(shopExternalId, torobRandomKey)
            ?: return Outcome.NotSoldByShop

        val finalUrl = bridge.resolveRedirect(pageUrl)
        if (finalUrl.isNullOrBlank()) {
            return Outcome.Failed("آدرس صفحه محصول در سایت به دست نیامد.")
        }

        return try {
            val result = catalogApi.resolveMapping(shopExternalId, torobRandomKey, finalUrl)
            if (result.matched) {
                Outcome.Resolved(
                    storeProductId = result.storeProductId,
                    storeEditUrl = result.storeEditUrl,
                    storeName = result.storeName,
                )
            } else {
                // The final URL is returned so the product can be synced and mapped later.
                Outcome.NeedsSync(finalUrl)
            }
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SentryLogcatAdapter.w(TAG, "resolveMapping failed for $torobRandomKey", e)
            Outcome.Failed(e.message ?: "خطا در ثبت اتصال")
        }
    }

    /**
     * Bulk path: for each torob_random_key, finds the shop's own page URL,
     * follows the redirect, and sends the captured URL to
     * [CatalogApi.resolveMappingsBulk], one request per product.
     *
     * Products where find/redirect or the request fail are skipped (and count as
     * unmatched) rather than aborting the whole batch.
     */
    suspend fun resolveAll(
        shopExternalId: String,
        torobRandomKeys: List<String>,
        onProgress: (done: Int, total: Int) -> Unit = { _, _ -> },
    ): BulkResolveResult {
        var matched = 0
        var finalUrlCount = 0
        torobRandomKeys.forEachIndexed { index, key ->
            val pageUrl = findOwnPageUrl(shopExternalId, key)
            if (pageUrl == null) {
                SentryLogcatAdapter.w(TAG, "[$key] این فروشگاه آگهیِ فعالی برای این محصول ندارد")
            }
            val finalUrl = pageUrl?.let { bridge.resolveRedirect(it) }
            Log.d(TAG, "[$key] pageUrl=${pageUrl != null} finalUrl=$finalUrl")
            if (finalUrl != null) {
                finalUrlCount++
                try {
                    // A one-entry map is sent per key, so one failing request only skips that key
                    // and the rest of the batch continues.
                    val result = catalogApi.resolveMappingsBulk(
                        shopExternalId,
                        mapOf(key to finalUrl),
                    )
                    // Here matched is a count added per key; a key whose request throws adds
                    // nothing.
                    matched += result.matched
                } catch (e: Throwable) {
                    if (e is CancellationException) throw e
                    SentryLogcatAdapter.w(TAG, "ثبت اتصال ناموفق برای $key", e)
                }
            }
            // Progress is reported for every key, skipped or not, so done always reaches total;
            // index 0 reports (1, total).
            onProgress(index + 1, torobRandomKeys.size)
        }
        // This also fires for an empty key list, since no final URL is counted then.
        if (finalUrlCount == 0) {
            SentryLogcatAdapter.w(TAG, "no page urls resolved for $shopExternalId")
        }
        // Skipped keys count as unmatched: with 10 keys and 7 matched, unmatched is 3, whatever
        // the cause of the other three.
        return BulkResolveResult(
            total = torobRandomKeys.size,
            matched = matched,
            unmatched = torobRandomKeys.size - matched,
        )
    }

    private suspend fun findOwnPageUrl(
        shopExternalId: String,
        torobRandomKey: String,
    ): String? {
        val sellers = try {
            torobApi.fetchSellers(torobRandomKey)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SentryLogcatAdapter.w(TAG, "fetchSellers failed for $torobRandomKey", e)
            return null
        }
        // Only this shop's own listing (identified by shop id) is used.
        val ownSeller = sellers.firstOrNull { it.shopIdString() == shopExternalId }
            ?: return null
        // A blank page_url is treated as no listing.
        return ownSeller.pageUrl?.takeIf { it.isNotBlank() }
    }

    private companion object {
        const val TAG = "StoreLinkResolver"
    }
}
