/*
 * Fetches torob shop details, paged product lists and per-product seller lists as typed DTOs. Each
 * fetch builds an HTTPS URL from its own parameters plus two shared query parameters and passes it
 * as a string to the bridge's doGet. It then decodes the returned text on Dispatchers.Default
 * instead of the calling thread. The extension functions below normalise raw DTOs: a price comes
 * from a numeric field or from the digits in the price text, and a display name joins two optional
 * parts.
 */
package com.jalvolix.torob.data.api

import com.jalvolix.torob.data.model.RawProductDto
import com.jalvolix.torob.data.model.RawSellerDto
import com.jalvolix.torob.data.model.SellersResponseDto
import com.jalvolix.torob.data.model.ShopDetailsDto
import com.jalvolix.torob.data.model.ShopProductsResponseDto

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * High-level torob API client. Every request is routed through [WebViewBridge];
 * responses are decoded on [Dispatchers.Default].
 */
class TorobApi(
    private val bridge: WebViewBridge,
    private val json: Json,
) {

    /** True while a request is parked behind a captcha page ([WebViewBridge.captchaState]). */
    val captchaState: StateFlow<Boolean> get() = bridge.captchaState

    suspend fun fetchShopDetails(externalId: String): ShopDetailsDto {
        val url = "https://api.torob.com/v4/internet-shop/details/".toHttpUrl().newBuilder()
            .addQueryParameter("id", externalId)
            .addCommonQuery()
            .build()
            .toString()

        val text = bridge.doGet(url)
        // Decoding errors from the shared Json instance propagate to the caller; no fallback
        // object is returned.
        return withContext(Dispatchers.Default) {
            json.decodeFromString(ShopDetailsDto.serializer(), text)
        }
    }

    /**
     * One decoded page. Ad cards are removed, so items can be shorter than the page the server
     * sent. Total is the server's count, not the size of items.
     */
    data class ProductsPage(
        val items: List<RawProductDto>,
        val hasNext: Boolean,
        val total: Int,
    )

    /**
     * The page value is sent verbatim as a query string, with no range check.
     */
    suspend fun fetchProducts(
        externalId: String,
        page: Int,
    ): ProductsPage {
        val url = "https://api.torob.com/v4/internet-shop/base-product/list/".toHttpUrl().newBuilder()
            .addQueryParameter("shop_id", externalId)
            .addQueryParameter("page", page.toString())
            .addCommonQuery()
            .build()
            .toString()

        val text = bridge.doGet(url)
        return withContext(Dispatchers.Default) {
            // hasNext is true only when next is present and not blank, so a blank next link ends
            // paging.
            val dto = json.decodeFromString(ShopProductsResponseDto.serializer(), text)
            // Sponsored (adv) cards are excluded.
            ProductsPage(
                items = dto.results.filterNot { it.isAdv },
                hasNext = !dto.next.isNullOrBlank(),
                total = dto.count,
            )
        }
    }

    /**
     * Only the results list is returned; any other fields of the response are dropped.
     */
    suspend fun fetchSellers(prk: String): List<RawSellerDto> {
        val url = "https://api.torob.com/v4/base-product/sellers/".toHttpUrl().newBuilder()
            .addQueryParameter("prk", prk)
            .addCommonQuery()
            .build()
            .toString()

        val text = bridge.doGet(url)
        return withContext(Dispatchers.Default) {
            json.decodeFromString(SellersResponseDto.serializer(), text).results
        }
    }

    companion object {
        /** Desktop Chrome user agent string. */
        const val USER_AGENT: String =
            "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) " +
                "Chrome/148.0.0.0 Safari/537.36"

        /**
         * Appended after each endpoint's own parameters, so every request carries the same source
         * and landing-page values.
         */
        private fun HttpUrl.Builder.addCommonQuery(): HttpUrl.Builder = apply {
            addQueryParameter("source", "next_desktop")
            addQueryParameter("_landing_page", "shop")
        }
    }
}

/** Numeric `price` when present, else digits parsed from `price_text` (Persian/Arabic too). */
internal fun RawProductDto.parsedPrice(): Long? {
    // Tries the JSON price in order: an integer literal, then a decimal truncated toward zero
    // (1250.9 gives 1250), then quoted numeric text. Arrays, objects and JSON null fall through to
    // price_text.
    price?.let { el ->
        if (el is JsonPrimitive) {
            el.longOrNull?.let { return it }
            el.doubleOrNull?.let { return it.toLong() }
            el.contentOrNull?.toLongOrNull()?.let { return it }
        }
    }
    priceText?.let { pt ->
        val digits = buildString {
            for (ch in pt) {
                val c = ch.code
                when {
                    c in 48..57 -> append(c.toChar())                                // ASCII 0-9
                    c in 1776..1785 -> append((c - 1728).toChar())                   // Persian ۰-۹
                    c in 1632..1641 -> append((c - 1584).toChar())                   // Arabic-Indic ٠-٩
                }
            }
        }
        // Null when no digit was found or the digits exceed Long range.
        digits.toLongOrNull()?.let { return it }
    }
    return null
}

/** `name1` + `name2` joined with an em dash when both are present; whichever is available otherwise. */
internal fun RawProductDto.composedName(): String {
    // When both parts are blank, the result is an empty string, not null.
    val n1 = name1.orEmpty().trim()
    val n2 = name2.orEmpty().trim()
    return when {
        n1.isNotEmpty() && n2.isNotEmpty() -> "$n1 — $n2"
        n1.isNotEmpty() -> n1
        else -> n2
    }
}

/**
 * Same order of attempts and digit mapping as the product version above.
 */
internal fun RawSellerDto.parsedPrice(): Long? {
    price?.let { el ->
        if (el is JsonPrimitive) {
            el.longOrNull?.let { return it }
            el.doubleOrNull?.let { return it.toLong() }
            el.contentOrNull?.toLongOrNull()?.let { return it }
        }
    }
    priceText?.let { pt ->
        val digits = buildString {
            for (ch in pt) {
                val c = ch.code
                when {
                    c in 48..57 -> append(c.toChar())
                    c in 1776..1785 -> append((c - 1728).toChar())
                    c in 1632..1641 -> append((c - 1584).toChar())
                }
            }
        }
        digits.toLongOrNull()?.let { return it }
    }
    return null
}

/**
 * Same joining rules as the product version: both parts are joined with an em dash, and only
 * blanks give an empty string.
 */
internal fun RawSellerDto.composedName(): String {
    val n1 = name1.orEmpty().trim()
    val n2 = name2.orEmpty().trim()
    return when {
        n1.isNotEmpty() && n2.isNotEmpty() -> "$n1 — $n2"
        n1.isNotEmpty() -> n1
        else -> n2
    }
}

/**
 * Any primitive's content is used, so a numeric shop id becomes its decimal text. A non-primitive
 * or JSON null yields null.
 */
internal fun RawSellerDto.shopIdString(): String? =
    (shopId as? JsonPrimitive)?.contentOrNull
