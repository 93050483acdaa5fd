/*
 * Fills the screen with a column: the title, an explanation and a small repeat note at the top,
 * then the worker WebView taking all the height that is left, then two equal buttons at the
 * bottom. The WebView is not created here; it is borrowed from the bridge, and the same view
 * instance is moved into this layout. Neither button removes the overlay itself: each only calls
 * out, either to the caller or to the bridge.
 */
package com.jalvolix.torob.ui

import android.view.ViewGroup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView

import com.jalvolix.torob.R
import com.jalvolix.torob.data.api.WebViewBridge
import com.jalvolix.torob.ui.captcha.CaptchaButtonContent
import com.jalvolix.torob.ui.theme.Space

/**
 * The worker WebView, left on the captcha page that blocks its request, shown above everything so
 * the user can solve it there. Continue releases the parked request
 * ([WebViewBridge.notifyCaptchaResolved]), which then retries; pause hands over to
 * [onUserCloseRequested] instead. Also the content of [com.jalvolix.torob.ui.captcha.CaptchaActivity].
 */
@Composable
fun CaptchaOverlay(bridge: WebViewBridge, onUserCloseRequested: () -> Unit) {
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // The padding sits inside the full-size surface, so the background still reaches the
        // screen edges.
        Column(modifier = Modifier.fillMaxSize().padding(Space.lg)) {
            Text(stringResource(R.string.captcha_title), style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(Space.xs))
            Text(stringResource(R.string.captcha_explain), style = MaterialTheme.typography.bodyMedium)
            Text(
                stringResource(R.string.captcha_note_repeat),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(Space.sm))
            // One view has one parent: take the worker from wherever it is hosted now.
            AndroidView(
                factory = {
                    val wv = bridge.workerWebView
                    (wv.parent as? ViewGroup)?.removeView(wv)
                    wv
                },
                modifier = Modifier.fillMaxWidth().weight(1f),
            )
            // The weight on the WebView above leaves exactly enough room for this spacer and the
            // button row, which keeps the buttons on screen however tall the page is.
            Spacer(Modifier.height(Space.sm))
            // Both buttons take weight 1f, so they split the width evenly after the gap between
            // them.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
                // Pause passes the caller's callback through unchanged, so closing and any cleanup
                // are the caller's job.
                OutlinedButton(
                    onClick = onUserCloseRequested,
                    modifier = Modifier.weight(1f),
                    content = CaptchaButtonContent.pauseButtonContent,
                )
                // Only tells the bridge the captcha is solved; this composable keeps showing until
                // its caller removes it.
                Button(
                    onClick = { bridge.notifyCaptchaResolved() },
                    modifier = Modifier.weight(1f),
                    content = CaptchaButtonContent.continueButtonContent,
                )
            }
        }
    }
}
