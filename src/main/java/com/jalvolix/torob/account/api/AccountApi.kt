/*
 * Each public suspend function switches to the IO dispatcher, encodes its request model to JSON
 * where it has one, and passes it to a private get, post or postEmpty helper that joins baseUrl
 * and the path into the full URL. When authed is true, addAuth asks tokenProvider for a token
 * while the request is being built and adds a Bearer header only if it gets one. execute and
 * postEmpty run the call synchronously, close the response, and turn any unsuccessful status into
 * an ApiException through parseError. On success, execute decodes the body with the serializer the
 * caller passed in.
 */
package com.jalvolix.torob.account.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * OkHttp + kotlinx-serialization client for the account service.
 *
 * Error handling: non-successful responses → parse ErrorEnvelope → throw ApiException.
 */
class AccountApi(
    private val client: OkHttpClient,
    private val json: Json,
    private val baseUrl: String,
    private val tokenProvider: () -> String?,
) {
    /**
     * One media type is shared by every request body, including the empty logout body.
     */
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    // ── OTP ───────────────────────────────────────────────────────────────

    suspend fun otpRequest(phone: String): OtpRequestResp = withContext(Dispatchers.IO) {
        // Encoding uses the injected Json instance, so its settings match the ones used for
        // decoding.
        val body = json.encodeToString(OtpRequestReq.serializer(), OtpRequestReq(phone))
        post("auth/otp/request", body, OtpRequestResp.serializer(), authed = false)
    }

    suspend fun otpVerify(phone: String, code: String): OtpVerifyResp = withContext(Dispatchers.IO) {
        val body = json.encodeToString(OtpVerifyReq.serializer(), OtpVerifyReq(phone, code))
        // The OTP calls pass authed = false, so no Authorization header is sent even when a token
        // exists.
        post("auth/otp/verify", body, OtpVerifyResp.serializer(), authed = false)
    }

    // ── Identity ──────────────────────────────────────────────────────────

    suspend fun me(): MeResp = withContext(Dispatchers.IO) {
        get("auth/me", MeResp.serializer(), authed = true)
    }

    /**
     * Goes through postEmpty because this call decodes no response body.
     */
    suspend fun logout(): Unit = withContext(Dispatchers.IO) {
        postEmpty("auth/logout", authed = true)
    }

    // ── Import ────────────────────────────────────────────────────────────

    suspend fun importPermit(externalId: String, action: String): ImportPermitResp =
        withContext(Dispatchers.IO) {
            val body = json.encodeToString(ImportPermitReq.serializer(), ImportPermitReq(externalId, action))
            post("import/permit", body, ImportPermitResp.serializer(), authed = true)
        }

    // ── Payments ──────────────────────────────────────────────────────────

    suspend fun zarinpalInitiate(sku: String): ZarinpalInitiateResp = withContext(Dispatchers.IO) {
        val body = json.encodeToString(ZarinpalInitiateReq.serializer(), ZarinpalInitiateReq(sku))
        post("zarinpal/initiate", body, ZarinpalInitiateResp.serializer(), authed = true)
    }

    // ── Catalog ───────────────────────────────────────────────────────────

    suspend fun catalog(gateway: String): CatalogResp = withContext(Dispatchers.IO) {
        get("billing/catalog?gateway=$gateway", CatalogResp.serializer(), authed = true)
    }

    // ── Admin catalog sync queue ──────────────────────────────────────────

    suspend fun adminSyncQueue(limit: Int = 100): AdminSyncQueueResp =
        withContext(Dispatchers.IO) {
            get("admin/catalog/sync-queue?limit=$limit", AdminSyncQueueResp.serializer(), authed = true)
        }

    // ── App version ───────────────────────────────────────────────────────

    suspend fun versionCheck(platform: String, version: String): VersionCheckResp =
        withContext(Dispatchers.IO) {
            get("app/version?platform=$platform&version=$version", VersionCheckResp.serializer(), authed = false)
        }

    // ── Internals ─────────────────────────────────────────────────────────

    private fun <T> post(path: String, body: String, ser: KSerializer<T>, authed: Boolean): T {
        // trimEnd('/') strips trailing slashes from baseUrl, so a baseUrl of "x//" and the path
        // "auth/me" give "x/auth/me" with exactly one slash.
        val req = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/$path")
            .post(body.toRequestBody(jsonMedia))
            .also { b -> if (authed) addAuth(b) }
            .build()
        // This call blocks; the public callers run it inside withContext(Dispatchers.IO).
        return execute(req, ser)
    }

    /**
     * URL and auth handling match post; callers put any query string directly into path.
     */
    private fun <T> get(path: String, ser: KSerializer<T>, authed: Boolean): T {
        val req = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/$path")
            .get()
            .also { b -> if (authed) addAuth(b) }
            .build()
        return execute(req, ser)
    }

    /**
     * Builds the request like post but never decodes the response, so the endpoint may reply with
     * no content.
     */
    private fun postEmpty(path: String, authed: Boolean) {
        val req = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/$path")
            .post("".toRequestBody(jsonMedia))
            .also { b -> if (authed) addAuth(b) }
            .build()
        // use closes the response on both normal and throwing exits.
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful && resp.code != 204) {
                // Error statuses are reported through parseError with the raw body text, or an
                // empty string when there is no body.
                throw parseError(resp.code, resp.body?.string() ?: "")
            }
        }
    }

    /**
     * Because the provider runs at build time, each request picks up the current token, and a null
     * token sends the request without Authorization instead of failing.
     */
    private fun addAuth(b: Request.Builder) {
        val token = tokenProvider()
        if (token != null) {
            b.header("Authorization", "Bearer $token")
        }
    }

    /**
     * The body is read fully before the status check, so the same text serves both error parsing
     * and decoding.
     */
    private fun <T> execute(req: Request, ser: KSerializer<T>): T {
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string() ?: ""
            if (!resp.isSuccessful) throw parseError(resp.code, text)
            // Returning from inside use still closes the response; a malformed success body throws
            // the serializer's exception, not ApiException.
            return json.decodeFromString(ser, text)
        }
    }

    /**
     * Returns the exception instead of throwing it, so callers write throw parseError(...).
     */
    private fun parseError(status: Int, body: String): ApiException =
        try {
            // Expects an envelope whose error object carries code, message and meta.
            val env = json.decodeFromString(ErrorEnvelope.serializer(), body)
            ApiException(status, env.error.code, env.error.message, env.error.meta)
        } catch (_: Throwable) {
            // Any failure to decode the envelope falls back to the code "unknown" and a fixed
            // user-facing message, while keeping the HTTP status.
            ApiException(status, "unknown", "خطایی پیش آمد.")
        }
}
