/*
 * Shows a centred column with an icon in a circle, a fixed title and message, an optional
 * changelog and one full-width button. The button is the only control; it calls onUpdate, and the
 * screen offers no back or dismiss action. Its texts are inline literals, not string resources.
 */
package com.jalvolix.torob.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.jalvolix.torob.ui.theme.Radius
import com.jalvolix.torob.ui.theme.Space

/** Blocks the app until this version is updated: the changelog and a button to the download. */
@Composable
internal fun UpdateRequiredScreen(changelog: String, onUpdate: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(Space.xl),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // An 80 dp circle filled with primaryContainer behind a 36 dp icon. The icon has no
        // content description, so screen readers pass over it.
        Box(
            Modifier.size(80.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.SystemUpdate, null, Modifier.size(36.dp), tint = MaterialTheme.colorScheme.primary)
        }
        Spacer(Modifier.height(Space.lg))
        Text("به‌روزرسانی لازم است", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(Space.xs))
        Text(
            "برای ادامه، نسخهٔ تازهٔ برنامه را نصب کنید.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
        // A changelog that is empty or only whitespace drops both the spacer and the box.
        if (changelog.isNotBlank()) {
            Spacer(Modifier.height(Space.lg))
            // weight(1f, fill = false) lets a short changelog shrink to its text, while a long one
            // is capped at the height left over and keeps the button on screen. The padding comes
            // before verticalScroll, so it stays fixed while the text scrolls inside the rounded
            // box.
            Text(
                changelog,
                modifier = Modifier.fillMaxWidth().weight(1f, fill = false)
                    .clip(RoundedCornerShape(Radius.md))
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .padding(Space.lg)
                    .verticalScroll(rememberScrollState()),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Spacer(Modifier.height(Space.xl))
        // onUpdate is called as given; what the download does is up to the caller.
        Button(onClick = onUpdate, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(Radius.sm)) {
            Text("دریافت نسخهٔ تازه", fontWeight = FontWeight.SemiBold)
        }
    }
}
