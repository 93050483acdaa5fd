/*
 * Builds the shared JSON decoder and an OkHttp client that stores cookies through the WebView
 * cookie jar, uses fixed 15 s connect and 20 s read timeouts, follows redirects, and adds BASIC
 * request logging when debug is set.
 */
package com.jalvolix.torob.data.api

import java.util.concurrent.TimeUnit

import kotlinx.serialization.json.Json

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

object HttpFactory {

    /**
     * Lenient decoding: unknown keys are skipped, and null or unknown enum values for fields that
     * have defaults fall back to those defaults.
     */
    val json: Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    fun okHttp(cookieJar: WebViewCookieJar, debug: Boolean = true): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .cookieJar(cookieJar)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .followRedirects(true)

        // Debug defaults to true, so callers must pass false to turn logging off.
        if (debug) {
            val logging = HttpLoggingInterceptor().apply {
                level = HttpLoggingInterceptor.Level.BASIC
            }
            builder.addInterceptor(logging)
        }
        return builder.build()
    }
}
