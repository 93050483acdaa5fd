// Stand-in for the browser engine behind android.webkit.WebView, which Robolectric lacks: a shadow
// that loads pages over HTTP (following redirects itself and reporting each step to the
// WebViewClient), reads the page title, and runs the one script WebViewBridge needs, its
// fetch(...) call, answering through the registered JavaScript interface. Hosts are mapped to
// local servers by the `stub.webview.hosts` setting ("host,host=http://127.0.0.1:PORT", several
// groups separated by ';'); a host not mapped is never fetched.
package stubs

import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebView
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.concurrent.Executors
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class ShadowWorkerWebView : ShadowWebView() {

    @RealObject private lateinit var view: WebView

    private val main = Handler(Looper.getMainLooper())

    // Bumped by every loadUrl and stopLoading; a load whose id is no longer current goes quiet.
    @Volatile private var loadId = 0
    @Volatile private var currentUrl: String? = null
    @Volatile private var currentTitle: String? = null

    private class Page(val status: Int, val body: String, val location: String?, val cookies: List<String>)

    @Implementation
    override fun loadUrl(url: String, additionalHttpHeaders: Map<String, String>?) {
        super.loadUrl(url, additionalHttpHeaders)
        val id = ++loadId
        // Like the engine, the client hears of the load later, never inside loadUrl.
        main.post { step(id, normalize(url), 0) }
    }

    @Implementation
    protected fun stopLoading() {
        loadId++
    }

    @Implementation
    override fun getUrl(): String? = currentUrl

    @Implementation
    override fun getTitle(): String? = currentTitle

    /** One URL of a redirect chain, on the main thread. */
    private fun step(id: Int, url: String, hops: Int) {
        if (id != loadId) return
        currentUrl = url
        currentTitle = url
        webViewClient?.onPageStarted(view, url, null)
        if (id != loadId) return // stopped (or replaced) from the callback
        val target = mapped(url) ?: return finish(id, url, null)
        val cookie = CookieManager.getInstance().getCookie(url)
        worker.execute {
            val page = try {
                get(target, cookie)
            } catch (e: IOException) {
                null
            }
            main.post {
                if (id != loadId) return@post
                page?.cookies?.forEach { CookieManager.getInstance().setCookie(url, it) }
                val location = page?.location
                if (page != null && page.status in 300..399 && location != null && hops < 20) {
                    step(id, URI(url).resolve(location).toString(), hops + 1)
                } else {
                    finish(id, url, page?.body)
                }
            }
        }
    }

    private fun finish(id: Int, url: String, body: String?) {
        if (id != loadId) return
        currentTitle = body?.let { TITLE.find(it)?.groupValues?.get(1)?.trim() } ?: url
        webViewClient?.onPageFinished(view, url)
    }

    @Implementation
    override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
        super.evaluateJavascript(script, resultCallback)
        if (resultCallback != null) main.post { resultCallback.onReceiveValue("null") }

        // Only the bridge's fetch script is understood:
        // fetch("<url>",{credentials:'include'}) … <Name>.onResult(<callId>,s,t) … <Name>.onError(<callId>,…)
        val url = FETCH.find(script)?.groupValues?.get(1)?.replace(UNESCAPE, "\$1") ?: return
        val call = RESULT.find(script) ?: return
        val bridge = getJavascriptInterface(call.groupValues[1]) ?: return
        val callId = call.groupValues[2].toInt()
        val cm = CookieManager.getInstance()
        val cookie = listOfNotNull(cm.getCookie(url), currentUrl?.let { cm.getCookie(it) })
            .distinct().joinToString("; ").ifEmpty { null }
        // The script belongs to the page shown now: a navigation before the answer takes both
        // callbacks with that page, as in the engine.
        val id = loadId
        worker.execute {
            try {
                val target = mapped(url) ?: throw IOException("Failed to fetch")
                val page = get(target, cookie)
                if (id != loadId) return@execute
                if (page.cookies.isNotEmpty()) main.post { page.cookies.forEach { cm.setCookie(url, it) } }
                // Like the engine, the interface is called on a background thread.
                answer(bridge, "onResult", callId, page.status, page.body)
            } catch (e: IOException) {
                if (id == loadId) answer(bridge, "onError", callId, "TypeError: Failed to fetch")
            }
        }
    }

    private fun answer(target: Any, name: String, vararg args: Any) {
        val method = target.javaClass.methods.first { it.name == name && it.parameterCount == args.size }
        method.isAccessible = true
        method.invoke(target, *args)
    }

    private fun get(target: String, cookie: String?): Page {
        val c = URL(target).openConnection() as HttpURLConnection
        try {
            c.instanceFollowRedirects = false
            c.connectTimeout = 10_000
            c.readTimeout = 30_000
            if (cookie != null) c.setRequestProperty("Cookie", cookie)
            val status = c.responseCode
            val body = (if (status >= 400) c.errorStream else c.inputStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            val cookies = c.headerFields.filterKeys { it.equals("Set-Cookie", ignoreCase = true) }.values.flatten()
            return Page(status, body, c.getHeaderField("Location"), cookies)
        } finally {
            c.disconnect()
        }
    }

    /** The local URL serving [url], or null when its host is not mapped. */
    private fun mapped(url: String): String? {
        val uri = runCatching { URI(url) }.getOrNull() ?: return null
        val host = uri.host?.lowercase() ?: return null
        val base = System.getProperty("stub.webview.hosts").orEmpty().split(';').firstNotNullOfOrNull { group ->
            val hosts = group.substringBefore('=').split(',').map { it.trim().lowercase() }
            group.substringAfter('=', "").trim().takeIf { it.isNotEmpty() && host in hosts }
        } ?: return null
        return base.trimEnd('/') + uri.rawPath.ifEmpty { "/" } + (uri.rawQuery?.let { "?$it" } ?: "")
    }

    /** "https://torob.com" → "https://torob.com/", as the engine reports it. */
    private fun normalize(url: String): String {
        val uri = runCatching { URI(url) }.getOrNull() ?: return url
        if (uri.host == null || !uri.rawPath.isNullOrEmpty()) return url
        return "${uri.scheme}://${uri.rawAuthority}/" + (uri.rawQuery?.let { "?$it" } ?: "") +
            (uri.rawFragment?.let { "#$it" } ?: "")
    }

    private companion object {
        val worker = Executors.newCachedThreadPool { r -> Thread(r, "webview-engine").apply { isDaemon = true } }
        val TITLE = Regex("<title[^>]*>(.*?)</title>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
        val FETCH = Regex("""fetch\("((?:[^"\\]|\\.)*)"""")
        val UNESCAPE = Regex("""\\(.)""")
        val RESULT = Regex("""(\w+)\.onResult\((\d+)""")
    }
}
