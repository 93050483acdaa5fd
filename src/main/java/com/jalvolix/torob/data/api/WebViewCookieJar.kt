package com.jalvolix.torob.data.api

import android.webkit.CookieManager
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * Bridges the WebView's cookies into OkHttp requests.
 *
 * For requests to `api.torob.com`, the cookies stored for `https://torob.com/` are merged in
 * as well, and responses' cookies are written back into the WebView's cookie store.
 */
class WebViewCookieJar : CookieJar {
    private val cm: CookieManager = CookieManager.getInstance().apply {
        setAcceptCookie(true)
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val perHost = cm.getCookie(url.toString()).orEmpty()
        // api.torob.com's own cookies don't include torob.com's, so merge torob.com's root
        // cookies in for api.torob.com requests.
        val rootCookies = if (url.host == "api.torob.com") {
            cm.getCookie("https://torob.com/").orEmpty()
        } else {
            ""
        }
        val merged = listOf(perHost, rootCookies)
            .filter { it.isNotBlank() }
            .joinToString(separator = "; ")
        if (merged.isBlank()) return emptyList()
        // getCookie returns only "name=value" pairs joined by "; ", so path, expiry and flags are
        // lost here. Names present in both sources are sent twice.
        return merged.split(';').mapNotNull { part ->
            val trimmed = part.trim()
            if (trimmed.isEmpty()) return@mapNotNull null
            val eq = trimmed.indexOf('=')
            // A pair with no '=' or an empty name is dropped.
            if (eq <= 0) return@mapNotNull null
            val name = trimmed.substring(0, eq).trim()
            val value = trimmed.substring(eq + 1).trim()
            // Skip pairs that okhttp's Cookie.Builder refuses to build.
            runCatching {
                // The domain is the request host, so OkHttp sends each rebuilt cookie back to that
                // host only.
                Cookie.Builder().name(name).value(value).domain(url.host).build()
            }.getOrNull()
        }
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val urlStr = url.toString()
        for (cookie in cookies) {
            // toString gives the Set-Cookie form, so attributes are kept. Cookies are stored under
            // the response URL, not the torob.com root.
            cm.setCookie(urlStr, cookie.toString())
        }
        // Pushes the cookie store to persistent storage now, so writes are not lost if the process
        // dies.
        cm.flush()
    }

    fun clear() {
        // With a null callback the removal runs asynchronously and is not awaited.
        cm.removeAllCookies(null)
        cm.flush()
    }
}
