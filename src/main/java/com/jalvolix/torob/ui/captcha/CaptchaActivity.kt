package com.jalvolix.torob.ui.captcha

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import com.jalvolix.torob.App
import com.jalvolix.torob.ui.CaptchaOverlay
import com.jalvolix.torob.ui.theme.JalvolixTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The captcha screen opened from the refresh notification and from home: the same worker WebView
 * and buttons as [CaptchaOverlay]. It closes once no request waits on a captcha any more (solved
 * and continued, or the refreshes paused).
 */
class CaptchaActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as App
        setContent {
            JalvolixTheme {
                CaptchaOverlay(
                    bridge = app.webViewBridge,
                    onUserCloseRequested = {
                        app.refreshManager.pauseAll()
                        finish()
                    },
                )
            }
        }
        lifecycleScope.launch {
            app.webViewBridge.captchaState.first { !it }
            finish()
        }
    }
}
