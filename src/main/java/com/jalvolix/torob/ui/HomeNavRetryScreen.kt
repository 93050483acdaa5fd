/*
 * Shows a centered full-screen error state: an error-tinted cloud icon, a bold title, an
 * explanatory line and a retry button. The screen does not retry anything itself. Its only output
 * is incrementing the caller-owned retryTrigger counter, so whoever holds that state decides what
 * a change triggers.
 */
package com.jalvolix.torob.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
internal fun HomeNavRetryScreen(retryTrigger: MutableIntState) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null contentDescription makes accessibility services skip the icon, leaving the two
        // texts below to carry the message.
        Icon(
            Icons.Filled.CloudOff, contentDescription = null, modifier = Modifier.size(64.dp),
            tint = MaterialTheme.colorScheme.error,
        )
        // Spacers of 16, 8 and 24 dp separate the icon, title, body text and button, with the
        // widest gap before the button.
        Spacer(Modifier.height(16.dp))
        Text(
            "خطا در برقراری ارتباط با سرور", fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(8.dp))
        // The body text is centered because it can wrap onto several lines inside the 24 dp
        // padding, unlike the single-line title.
        Text(
            "لطفاً اتصال اینترنت خود را بررسی کرده و دوباره تلاش کنید.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(24.dp))
        // Incrementing rather than setting a flag gives every tap a new value, for example 0 to 1
        // to 2, so repeated taps each register as a change.
        Button(
            onClick = { retryTrigger.intValue += 1 }, shape = RoundedCornerShape(12.dp),
            content = retryButtonContent,
        )
    }
}

/** The retry button's label: a refresh icon and the retry text. */
private val retryButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Refresh, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text("تلاش دوباره")
}
