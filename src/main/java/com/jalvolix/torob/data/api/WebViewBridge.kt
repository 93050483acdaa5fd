package com.jalvolix.torob.data.api

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import io.sentry.android.core.SentryLogcatAdapter
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs requests against Torob through a hidden WebView.
 *
 * Responsibilities:
 * - Serialise API calls through `mutex`.
 * - Detect captcha blocks via page title and URL heuristics and expose them through [captchaState].
 * - Run fetch() calls via JS injection with the WebView's cookies attached.
 *
 * Exposes [workerWebView] and [currentUrl] for the captcha UI.
 */
class WebViewBridge(context: Context) {

    /**
     * True while a call is parked waiting for the user to solve a captcha.
     */
    private val _captchaState = MutableStateFlow(false)
    val captchaState: StateFlow<Boolean> = _captchaState.asStateFlow()

    private val _currentUrl = MutableStateFlow<String?>(null)
    val currentUrl: StateFlow<String?> = _currentUrl.asStateFlow()

    // Serializes all API calls — one request at a time.
    private val mutex = Mutex()

    // Completed by notifyCaptchaResolved() when the user solves the challenge.
    @Volatile private var captchaGate = CompletableDeferred<Unit>()

    // Completed when the first page load finishes or fails.
    private val initGate = CompletableDeferred<Unit>()

    /**
     * Written from the bridge thread and read from coroutines, hence the concurrent map.
     */
    private val pendingCalls = ConcurrentHashMap<Int, CompletableDeferred<Pair<Int, String>>>()
    private val callIdCounter = AtomicInteger(0)

    /**
     * Armed while [resolveRedirect] loads a product page. [onPageStarted] completes it with the
     * first URL that lands off the Torob domain — the shop's website.
     */
    @Volatile private var redirectWaiter: CompletableDeferred<String>? = null

    // The page a redirect is being resolved from, while one is in progress.
    @Volatile private var redirectFromUrl: String? = null

    /**
     * The application context keeps the WebView from holding an Activity.
     */
    val workerWebView: WebView = WebView(context.applicationContext).apply {
        settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            // Load the desktop site.
            useWideViewPort = true
            loadWithOverviewMode = true
            userAgentString = TorobApi.USER_AGENT
        }
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)

        // The JS below calls this object by the name NativeBridge; the two must match.
        addJavascriptInterface(JsBridge(), "NativeBridge")

        webViewClient = object : WebViewClient() {

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // Catch a cross-origin redirect (shop website) the moment it starts loading.
                val waiter = redirectWaiter
                // Clearing the waiter first means later page starts in the same chain cannot
                // complete it again. stopLoading() keeps the shop page from loading in the worker.
                if (waiter != null && !waiter.isCompleted && isOffTorob(url)) {
                    redirectWaiter = null
                    view.stopLoading()
                    waiter.complete(url)
                }
                // Define csiAppDetected as false unless the page already has it.
                val detectionScript =
                    "if(typeof csiAppDetected==='undefined') window.csiAppDetected=false;"
                view.evaluateJavascript(detectionScript, null)
            }

            override fun onPageFinished(view: WebView, url: String) {
                // Completing again is a no-op; only the first finished load matters.
                initGate.complete(Unit)

                // Prefix match on the origin with its trailing slash, so any torob.com page
                // completes the waiter.
                if (url.startsWith(TOROB_ORIGIN)) {
                    originWaiter?.complete(Unit)
                }

                // Captcha pages only signal while a redirect is armed; doGet relies on its own
                // response checks instead.
                if (redirectWaiter != null && looksLikeCaptcha(view.title, url)) {
                    Log.d(TAG, "captcha detected: title=${view.title} url=$url")
                    captchaSignal?.complete(Unit)
                }

                // Hand the page text to the JS bridge.
                view.evaluateJavascript(
                    "NativeBridge.onPageContent(document.documentElement.innerText);", null
                )
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError,
            ) {
                // Also fires for failing subresources, which likewise unblocks callers.
                initGate.complete(Unit) // Unblock even on load error so worker doesn't hang forever.
            }
        }

        loadUrl("https://torob.com")
    }

    // -------------------------------------------------------------------------
    // JS → Kotlin bridge
    // -------------------------------------------------------------------------

    @Suppress("unused") // all methods are invoked from JavaScript via addJavascriptInterface
    private inner class JsBridge {

        @JavascriptInterface
        fun onResult(callId: Int, status: Int, body: String) {
            // remove() makes the first callback win; a repeated or unknown callId finds nothing
            // and is ignored.
            pendingCalls.remove(callId)?.complete(status to body)
        }

        @JavascriptInterface
        fun onError(callId: Int, error: String) {
            pendingCalls.remove(callId)?.completeExceptionally(Exception("fetch: $error"))
        }

        @JavascriptInterface
        fun onPageContent(content: String) {
            // Page text is currently unused.
        }
    }

    // -------------------------------------------------------------------------
    // Public API
    // -------------------------------------------------------------------------

    /**
     * Fetches [apiUrl] via JS fetch with `credentials: 'include'`.
     * Suspends on [captchaGate] if the response is not usable; retries after the user solves the captcha.
     * Throws [RateLimitedException] on 429 and [TorobHttpException] on other 4xx and 5xx JSON responses.
     */
    suspend fun doGet(apiUrl: String): String { mutex.withLock {
        initGate.await()
        // Exposed so the captcha UI knows which request is blocked.
        _currentUrl.value = apiUrl
        while (true) {
            // A rejected fetch (onError) or one left unanswered (the page navigated away) becomes
            // null here and is handled like a captcha block: reload, then wait for the user.
            val result = runCatching { fetchViaJs(apiUrl) }.getOrNull()
            when {
                // A real Torob answer.
                result != null && result.first in 200..299 && result.second.isJson() -> {
                    return result.second
                }
                // Torob asking us to slow down; a captcha cannot clear this.
                result != null && result.first == 429 -> {
                    // Body is cut to 256 characters to keep the exception message short.
                    throw RateLimitedException(result.second.take(256))
                }
                // A Torob error answer (not found, bad request, server error), not a captcha block.
                result != null && result.first >= 400 && result.second.isJson() -> {
                    throw TorobHttpException(result.first, result.second.take(256))
                }
            }
            // Reload torob.com, then block until notifyCaptchaResolved() is called.
            withContext(Dispatchers.Main) { workerWebView.loadUrl("https://torob.com") }
            _captchaState.value = true
            // A pause cancels the parked call; the flag is cleared either way, so the captcha UI
            // closes with it.
            try { captchaGate.await() } finally { _captchaState.value = false }
            // Swap in a fresh gate once this one has fired, so the next block waits for a new
            // solve. If notifyCaptchaResolved() ran before this wait began, the await above
            // returns at once.
            captchaGate = CompletableDeferred()
            // Gives the fresh cookies time to settle before the retry.
            delay(500) // brief settle after challenge
        }
    } }

    private suspend fun fetchViaJs(url: String): Pair<Int, String> {
        // Each call gets a unique id, so a late reply cannot complete another call's deferred.
        val callId = callIdCounter.incrementAndGet()
        val deferred = CompletableDeferred<Pair<Int, String>>()
        pendingCalls[callId] = deferred

        // WebView methods must run on the main thread; the reply arrives later on the bridge
        // thread through pendingCalls.
        withContext(Dispatchers.Main) {
            // Backslashes are escaped before quotes so the backslashes added for quotes are not
            // doubled. Example: a"b becomes a\"b inside the JS string literal.
            val safeUrl = url.replace("\\", "\\\\").replace("\"", "\\\"")
            workerWebView.evaluateJavascript(
                """(function(){
                    fetch("$safeUrl",{credentials:'include'})
                    .then(function(r){var s=r.status;r.text().then(function(t){NativeBridge.onResult($callId,s,t);});})
                    .catch(function(e){NativeBridge.onError($callId,e.toString());});
                })();""",
                null,
            )
        }

        // A navigation destroys the page's script context, and with it both callbacks: the call
        // then gives up after FETCH_TIMEOUT_MS. Its entry is dropped either way.
        return try { withTimeout(FETCH_TIMEOUT_MS) { deferred.await() } } finally { pendingCalls.remove(callId) }
    }

    /**
     * Opens [pageUrl] — a Torob product page — and returns the shop's website, once the WebView
     * lands off-torob.
     *
     * Waits on both the redirect and the captcha signal at once: if a captcha shows instead
     * of the page, the request is parked until the user solves it, like [doGet], and retried
     * once. Returns null on timeout or if the retry does not reach the shop.
     */
    suspend fun resolveRedirect(pageUrl: String, timeoutMs: Long = 20_000): String? = mutex.withLock {
        initGate.await()

        when (val outcome = loadAndAwaitRedirect(pageUrl, timeoutMs)) {
            is RedirectOutcome.Reached -> return outcome.url
            // Timed out without a captcha: give up.
            RedirectOutcome.Timeout -> return null
            RedirectOutcome.Captcha -> Unit
        }

        // Captcha blocked us: park here until the user solves it, then retry exactly once.
        _captchaState.value = true
        // As in doGet, the flag is cleared on cancellation too, so the captcha UI closes with it.
        try { captchaGate.await() } finally { _captchaState.value = false }
        captchaGate = CompletableDeferred()
        delay(500) // let the fresh clearance cookies settle before retrying

        // Single retry: a second captcha or a timeout yields null.
        return (loadAndAwaitRedirect(pageUrl, timeoutMs) as? RedirectOutcome.Reached)?.url
    }

    private suspend fun loadAndAwaitRedirect(pageUrl: String, timeoutMs: Long): RedirectOutcome {
        val redirect = CompletableDeferred<String>()
        val captcha = CompletableDeferred<Unit>()

        // Arm both the redirect and the captcha signals for this page load.
        redirectWaiter = redirect
        captchaSignal = captcha
        redirectFromUrl = pageUrl

        _currentUrl.value = pageUrl
        val url = try {
            withContext(Dispatchers.Main) { workerWebView.loadUrl(pageUrl) }
            withTimeoutOrNull(timeoutMs) {
                // The first to complete wins: the redirect yields its URL, the captcha yields null.
                select<String?> {
                    redirect.onAwait { it }
                    captcha.onAwait { null }
                }
            }
        } finally {
            // Disarmed on every exit, including timeout and cancellation, so a later page load
            // cannot complete a stale deferred.
            redirectWaiter = null
            captchaSignal = null
            redirectFromUrl = null
        }

        if (url == null) {
            // No redirect: either the captcha signal fired or the timeout ran out.
            return if (isShowingCaptcha()) {
                SentryLogcatAdapter.w(
                    TAG, "redirect blocked by captcha",
                )
                // The WebView is left on the captcha page, not sent back to torob.com.
                RedirectOutcome.Captcha
            } else {
                SentryLogcatAdapter.w(
                    TAG, "redirect timed out after ${timeoutMs}ms (no captcha detected)",
                )
                restoreTorobOrigin()
                RedirectOutcome.Timeout
            }
        }

        Log.d(TAG, "redirect reached: $url")

        // Return to torob.com so the next fetch runs same-origin.
        restoreTorobOrigin()
        return RedirectOutcome.Reached(url)
    }

    /**
     * Loads torob.com and waits for it, so JS fetch calls run same-origin again.
     */
    private suspend fun restoreTorobOrigin() {
        val arrived = CompletableDeferred<Unit>()
        originWaiter = arrived
        try {
            withContext(Dispatchers.Main) { workerWebView.loadUrl(TOROB_ORIGIN) }
            // The timeout result is ignored; the next request proceeds even if torob.com never
            // finished loading.
            withTimeoutOrNull(ORIGIN_RESTORE_TIMEOUT_MS) { arrived.await() }
        } finally {
            originWaiter = null
        }
        // A timeout is not treated as an error here.
    }

    /**
     * title and url are read on the main thread, as WebView requires.
     */
    private suspend fun isShowingCaptcha(): Boolean = withContext(Dispatchers.Main) {
        looksLikeCaptcha(workerWebView.title, workerWebView.url)
    }

    private fun looksLikeCaptcha(title: String?, url: String?): Boolean =
        title.orEmpty().contains("ربات") ||
            title.orEmpty().contains("robot", ignoreCase = true) ||
            url.orEmpty().contains("/captcha", ignoreCase = true) ||
            url.orEmpty().contains("challenge", ignoreCase = true)

    /**
     * True if [url] leaves the Torob domain — i.e. a shop URL from the redirect chain
     * as opposed to another Torob page along the way. Matches on the host; blank URLs,
     * `about:blank` and non-http(s) URLs never count.
     */
    private fun isOffTorob(url: String): Boolean {
        if (url.isBlank() || url == "about:blank") return false
        if (!url.startsWith("http://") && !url.startsWith("https://")) return false
        val host = runCatching { URI(url).host }.getOrNull().orEmpty().lowercase()
        return host.isNotEmpty() && !host.endsWith("torob.com")
    }

    /** Call from CaptchaActivity when the user successfully solves the challenge. */
    fun notifyCaptchaResolved() {
        // Persist the clearance cookies before the parked call resumes and retries.
        CookieManager.getInstance().flush()
        captchaGate.complete(Unit)
    }

    private companion object {
        const val TAG = "WebViewBridge"
        const val TOROB_ORIGIN = "https://torob.com/"
        const val ORIGIN_RESTORE_TIMEOUT_MS = 8_000L
        const val FETCH_TIMEOUT_MS = 30_000L
    }

    // Completed by onPageFinished when a captcha page shows while a redirect is awaited.
    @Volatile private var captchaSignal: CompletableDeferred<Unit>? = null

    /**
     * Armed by [restoreTorobOrigin]. [onPageFinished] completes it once a torob.com page
     * has finished loading.
     */
    @Volatile private var originWaiter: CompletableDeferred<Unit>? = null

    /**
     * Only the first non-blank character is checked. Example: " {\"a\":1}" is true, "<html>" is
     * false.
     */
    private fun String.isJson(): Boolean {
        val trimmed = trim()
        return trimmed.startsWith('{') || trimmed.startsWith('[')
    }

    private sealed interface RedirectOutcome {
        data class Reached(val url: String) : RedirectOutcome
        data object Timeout : RedirectOutcome
        data object Captcha : RedirectOutcome
    }
}
