package com.jalvolix.torob.data.api

import android.net.Uri
import java.net.URLDecoder

/**
 * Parses a Torob shop URL like `https://torob.com/shop/337093/` or
 * `https://torob.com/shop/337093/بازار/products/` into the external id + optional slug-derived name.
 */
object TorobUrl {
    private val SHOP_ID_REGEX = Regex("""(?:^|/)shop/([A-Za-z0-9_\-]+)""")
    // `shop/<id>/<slug>` — the path segment right after the id, used as a readable name.
    private val SHOP_WITH_SLUG_REGEX = Regex("""(?:^|/)shop/([A-Za-z0-9_\-]+)/([^/?#]+)""")
    private val ALLOWED_HOSTS = setOf("torob.com", "www.torob.com")

    data class Parsed(val externalId: String, val slugName: String?)

    fun parse(raw: String): Parsed? {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return null
        var candidate = trimmed
        // Input without a scheme, such as "shop/337093", is matched as a bare path, and no host
        // check applies.
        if (trimmed.contains("://")) {
            val uri = runCatching { Uri.parse(trimmed) }.getOrNull() ?: return null
            val host = uri.host?.lowercase()
            // A missing host is rejected as well.
            if (host !in ALLOWED_HOSTS) return null
            candidate = uri.path ?: ""
        }
        // The id must follow "shop/" at the start or after a slash, so "myshop/1" does not match.
        val match = SHOP_ID_REGEX.find(candidate) ?: return null
        val externalId = match.groupValues.getOrNull(1) ?: return null
        val slugRaw = SHOP_WITH_SLUG_REGEX.find(candidate)?.groupValues?.getOrNull(2)
        // Decoding falls back to the raw segment. Dashes become spaces, so "my-store" gives "my
        // store". All-digit segments are not names.
        val rawName = slugRaw?.let { s ->
            runCatching { URLDecoder.decode(s, Charsets.UTF_8.name()) }.getOrDefault(s)
                .replace('-', ' ')
                .trim()
                .takeIf { cleaned -> cleaned.isNotEmpty() && cleaned.any { !it.isDigit() } }
                // `shop/<id>/products` has no slug; its segment is not a name.
                ?.takeUnless { it == "products" }
        }
        return Parsed(externalId = externalId, slugName = rawName)
    }
}
