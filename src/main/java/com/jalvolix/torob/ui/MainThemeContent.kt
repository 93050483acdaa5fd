package com.jalvolix.torob.ui

import androidx.compose.runtime.Composable

import com.jalvolix.torob.App
import com.jalvolix.torob.ui.theme.JalvolixTheme

// ----- app chrome (theme around the main body) ------

@Composable
internal fun MainThemeContent(app: App, activity: MainActivity, openCaptcha: () -> Unit) {
    // defaultDark = false → the app opens in the light palette.
    JalvolixTheme(defaultDark = false) {
        // Everything below, including the captcha overlay, inherits this theme's color scheme.
        MainBody(app, activity, openCaptcha)
    }
}
