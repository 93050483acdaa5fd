/*
 * Shows the app name in bold primary colour above a small spinner, both centred on a full-screen
 * column. It takes no parameters and has no actions, so it only signals that loading is under way.
 */
package com.jalvolix.torob.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jalvolix.torob.R
import com.jalvolix.torob.ui.theme.Space

/** Shown while the stored account or the start route is still loading. */
@Composable
internal fun SplashScreen() {
    // fillMaxSize together with Arrangement.Center places the name and spinner in the middle of
    // the screen, not at the top.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            stringResource(R.string.app_name), fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineMedium, color = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.height(Space.xl))
        // No progress value is given, so the spinner is indeterminate: it only spins.
        CircularProgressIndicator(Modifier.size(32.dp), strokeWidth = 3.dp)
    }
}
