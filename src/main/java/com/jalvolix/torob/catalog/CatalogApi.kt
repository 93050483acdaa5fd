/*
 * Wraps the backend's catalog endpoints as suspend functions, and each one runs its blocking
 * OkHttp call on Dispatchers.IO. Every method builds its URL from baseUrl with any trailing slash
 * trimmed. Caller-supplied path and query values are encoded with enc. A bearer token is attached
 * through addAuth, and the built request goes to execute, which decodes a typed JSON body, or to
 * executeNoBody, which only checks the status. Non-success responses surface as ApiException from
 * parseError. The class holds no mutable state beyond the injected client, Json instance, base URL
 * and token provider.
 */
package com.jalvolix.torob.catalog

import com.jalvolix.torob.account.api.ApiException
import com.jalvolix.torob.account.api.ErrorEnvelope
import java.net.HttpURLConnection
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Catalog endpoints: catalog push, mapping resolution, shop views,
 * lead suggestions and the user's tracked shops.
 */
class CatalogApi(
    private val client: OkHttpClient,
    private val json: Json,
    private val baseUrl: String,
    private val tokenProvider: () -> String?,
) {
    /**
     * Shared by every request body, including the empty bodies sent by the body-less POST calls.
     */
    private val media = "application/json; charset=utf-8".toMediaType()

    /**
     * Serializes the request with the injected Json instance and returns the decoded push
     * response.
     */
    suspend fun pushCatalog(req: CatalogPushReq): CatalogPushResp = withContext(Dispatchers.IO) {
        val body = json.encodeToString(CatalogPushReq.serializer(), req)
        val b = Request.Builder().url("${baseUrl.trimEnd('/')}/catalog/contribute")
            .post(body.toRequestBody(media))
        addAuth(b)
        execute(b.build(), CatalogPushResp.serializer())
    }

    /**
     * Same payload and response types as pushCatalog; only the endpoint path differs.
     */
    suspend fun pushCatalogChunk(req: CatalogPushReq): CatalogPushResp = withContext(Dispatchers.IO) {
        val body = json.encodeToString(CatalogPushReq.serializer(), req)
        val b = Request.Builder().url("${baseUrl.trimEnd('/')}/catalog/contribute-chunk")
            .post(body.toRequestBody(media))
        addAuth(b)
        execute(b.build(), CatalogPushResp.serializer())
    }

    suspend fun shopPermission(externalId: String): ShopPermissionResp =
        withContext(Dispatchers.IO) {
            val b = Request.Builder()
                .url("${baseUrl.trimEnd('/')}/catalog/shops/${enc(externalId)}/permission").get()
            addAuth(b)
            execute(b.build(), ShopPermissionResp.serializer())
        }

    suspend fun resolveMapping(
        externalId: String, torobRandomKey: String, productPageUrl: String,
    ): ResolveMappingResult = withContext(Dispatchers.IO) {
        val body = json.encodeToString(
            ResolveMappingReq.serializer(), ResolveMappingReq(torobRandomKey, productPageUrl),
        )
        val b = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/catalog/shops/${enc(externalId)}/resolve-mapping")
            .post(body.toRequestBody(media))
        addAuth(b)
        // Only the result field of the decoded response is returned, and the wrapper is dropped.
        execute(b.build(), ResolveMappingResp.serializer()).result
    }

    suspend fun resolveMappingsBulk(
        externalId: String,
        pairs: Map<String, String>,
    ): BulkResolveResult = withContext(Dispatchers.IO) {
        // Because pairs is a Map, each key reaches the body at most once.
        val body = json.encodeToString(
            BulkResolveReq.serializer(), BulkResolveReq(pairs),
        )
        val b = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/catalog/shops/${enc(externalId)}/resolve-mappings-bulk")
            .post(body.toRequestBody(media))
        addAuth(b)
        execute(b.build(), BulkResolveResp.serializer()).result
    }

    /**
     * Asks the backend to sync the shop's catalog live.
     */
    suspend fun syncShopLive(externalId: String) = withContext(Dispatchers.IO) {
        // OkHttp's post needs a body, so an empty string carrying the JSON media type is sent.
        val b = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/catalog/shops/${enc(externalId)}/sync-live")
            .post("".toRequestBody(media))
        addAuth(b)
        // Nothing is decoded on success, so callers only learn whether the call failed.
        executeNoBody(b.build())
    }

    suspend fun summary(externalId: String): CatalogSummaryResp = withContext(Dispatchers.IO) {
        val b = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/catalog/shops/${enc(externalId)}/summary").get()
        addAuth(b)
        execute(b.build(), CatalogSummaryResp.serializer())
    }

    suspend fun full(externalId: String): CatalogFullResp = withContext(Dispatchers.IO) {
        val b = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/catalog/shops/${enc(externalId)}").get()
        addAuth(b)
        execute(b.build(), CatalogFullResp.serializer())
    }

    suspend fun shopsByDomain(domain: String): List<CatalogDomainMatchDto> =
        withContext(Dispatchers.IO) {
            val b = Request.Builder()
                .url("${baseUrl.trimEnd('/')}/catalog/shops-by-domain?domain=${enc(domain)}").get()
            addAuth(b)
            execute(b.build(), CatalogByDomainResp.serializer()).shops
        }

    suspend fun shopView(externalId: String): ShopDetailViewResp = withContext(Dispatchers.IO) {
        val b = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/catalog/shops/${enc(externalId)}/view").get()
        addAuth(b)
        execute(b.build(), ShopDetailViewResp.serializer())
    }

    suspend fun productSellers(randomKey: String): ProductSellersResp = withContext(Dispatchers.IO) {
        val b = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/catalog/products/${enc(randomKey)}/sellers").get()
        addAuth(b)
        execute(b.build(), ProductSellersResp.serializer())
    }

    suspend fun compare(mine: String, competitor: String): CompareResp = withContext(Dispatchers.IO) {
        val b = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/catalog/compare?mine=${enc(mine)}&competitor=${enc(competitor)}").get()
        addAuth(b)
        execute(b.build(), CompareResp.serializer())
    }

    // ── Lead suggestions ──────────────────────────────────────────

    suspend fun leadSuggestion(): LeadSuggestionDto? = withContext(Dispatchers.IO) {
        val b = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/catalog/lead-suggestion").get()
        addAuth(b)
        // Returns null whenever the decoded response carries no suggestion.
        execute(b.build(), LeadSuggestionResp.serializer()).suggestion
    }

    suspend fun claimLeadSuggestion(leadId: Long) = withContext(Dispatchers.IO) {
        // leadId is a Long, so it is interpolated directly without enc.
        val b = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/catalog/lead-suggestion/$leadId/claim")
            .post("".toRequestBody(media))
        addAuth(b)
        executeNoBody(b.build())
    }

    // ── My shops ──────────────────────────────────────────────────

    suspend fun myShops(includeArchived: Boolean = false): List<MyShopDto> =
        withContext(Dispatchers.IO) {
            // The archived flag is added only when requested, and otherwise the URL has no query
            // string at all.
            val q = if (includeArchived) "?archived=1" else ""
            val b = Request.Builder()
                .url("${baseUrl.trimEnd('/')}/catalog/my-shops$q").get()
            addAuth(b)
            execute(b.build(), MyShopsResp.serializer()).shops
        }

    suspend fun trackShop(externalId: String, isMine: Boolean) = withContext(Dispatchers.IO) {
        val body = json.encodeToString(
            TrackShopReq.serializer(), TrackShopReq(externalId, isMine),
        )
        val b = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/catalog/my-shops")
            .post(body.toRequestBody(media))
        addAuth(b)
        executeNoBody(b.build())
    }

    suspend fun updateShop(externalId: String, patch: UpdateShopReq) = withContext(Dispatchers.IO) {
        // Which fields appear in the PATCH body depends on the injected Json configuration, for
        // example whether defaults or nulls are encoded.
        val body = json.encodeToString(UpdateShopReq.serializer(), patch)
        val b = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/catalog/my-shops/${enc(externalId)}")
            .patch(body.toRequestBody(media))
        addAuth(b)
        executeNoBody(b.build())
    }

    suspend fun untrackShop(externalId: String) = withContext(Dispatchers.IO) {
        // DELETE is sent without a body, and success is judged by status alone.
        val b = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/catalog/my-shops/${enc(externalId)}").delete()
        addAuth(b)
        executeNoBody(b.build())
    }

    /**
     * Form-style encoding, so a value like "a b/c" becomes "a+b%2Fc" in paths and queries alike.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /**
     * The provider is called on every request, so a changed token applies to the next call, and a
     * null token means no Authorization header.
     */
    private fun addAuth(b: Request.Builder) {
        tokenProvider()?.let { b.header("Authorization", "Bearer $it") }
    }

    /**
     * The whole body is read into a string before the status check, so error text is still
     * available to parseError. use closes the response on every path. A successful response with
     * an empty body makes decodeFromString throw.
     */
    private fun <T> execute(req: Request, ser: KSerializer<T>): T {
        client.newCall(req).execute().use { r ->
            val text = r.body?.string().orEmpty()
            if (!r.isSuccessful) throw parseError(r.code, text)
            return json.decodeFromString(ser, text)
        }
    }

    private fun executeNoBody(req: Request) {
        client.newCall(req).execute().use { r ->
            if (!r.isSuccessful && r.code != HttpURLConnection.HTTP_NO_CONTENT) {
                throw parseError(r.code, r.body?.string().orEmpty())
            }
        }
    }

    /**
     * Any failure while decoding the error envelope falls back to an "unknown" code with a fixed
     * localized message. This covers empty bodies, non-JSON text and a missing error field, and in
     * every case the HTTP status is kept.
     */
    private fun parseError(status: Int, body: String): ApiException = try {
        val env = json.decodeFromString(ErrorEnvelope.serializer(), body)
        ApiException(status, env.error.code, env.error.message, env.error.meta)
    } catch (e: Throwable) {
        ApiException(status, "unknown", "خطایی پیش آمد.")
    }
}
