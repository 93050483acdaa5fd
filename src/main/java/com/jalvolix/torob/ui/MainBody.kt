package com.jalvolix.torob.ui

import android.view.ViewGroup

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

import com.jalvolix.torob.App

/**
 * App shell around the gated content.
 *
 * While no captcha is active, the worker WebView is hosted in a 1dp view behind the content.
 * While a captcha is active, [CaptchaOverlay] shows the same view above everything, including
 * the update screen.
 */
@Composable
internal fun MainBody(app: App, activity: MainActivity, openCaptcha: () -> Unit) {
    // This flag decides which composable hosts the single worker WebView. A view can have only one
    // parent, so only one host holds it at a time.
    val captchaActive by app.webViewBridge.captchaState.collectAsState()
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        if (!captchaActive) {
            // AndroidView hosts the view directly; detach it from any previous parent
            // (e.g. CaptchaOverlay) before hosting it here.
            AndroidView(
                factory = { ctx ->
                    val wv = app.webViewBridge.workerWebView
                    (wv.parent as? ViewGroup)?.removeView(wv)
                    wv
                },
                modifier = Modifier.size(1.dp),
            )
        }
        // Drawn after the 1dp host, so the content covers it while no captcha is active.
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            MainContent(app, activity, openCaptcha)
        }
        // Captcha overlay, drawn above the content while a captcha is active.
        if (captchaActive) {
            // A user close pauses all refreshes. Nothing here clears the captcha state.
            CaptchaOverlay(
                bridge = app.webViewBridge,
                onUserCloseRequested = { app.refreshManager.pauseAll() },
            )
        }
    }
}
