package com.jalvolix.torob.data.api

import com.jalvolix.torob.data.model.RawProductDto
import com.jalvolix.torob.data.model.RawSellerDto
import com.jalvolix.torob.data.model.SellersResponseDto
import com.jalvolix.torob.data.model.ShopDetailsDto
import com.jalvolix.torob.data.model.ShopProductsResponseDto

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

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

    suspend fun fetchShopDetails(externalId: String): ShopDetailsDto {
        // addQueryParameter percent-encodes the id, so reserved characters stay inside one
        // parameter value.
        val url = "https://api.torob.com/v4/internet-shop/details/".toHttpUrl().newBuilder()
            .addQueryParameter("id", externalId)
            .addCommonQuery()
            .build()
            .toString()

        val text = bridge.doGet(url)
        // The response text is awaited on the caller's context; only the decoding moves to
        // Dispatchers.Default.
        return withContext(Dispatchers.Default) {
            json.decodeFromString(ShopDetailsDto.serializer(), text)
        }
    }

    data class ProductsPage(
        val items: List<RawProductDto>,
        val hasNext: Boolean,
        val total: Int,
    )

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
            val dto = json.decodeFromString(ShopProductsResponseDto.serializer(), text)
            // Sponsored (adv) cards are excluded.
            ProductsPage(
                items = dto.results.filterNot { it.isAdv() },
                hasNext = !dto.next.isNullOrBlank(),
                total = dto.count,
            )
        }
    }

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
         * addQueryParameter appends rather than replaces, so calling this twice on one builder
         * sends each parameter twice.
         */
        private fun HttpUrl.Builder.addCommonQuery(): HttpUrl.Builder = apply {
            addQueryParameter("source", "next_desktop")
            addQueryParameter("_landing_page", "shop")
        }
    }
}
