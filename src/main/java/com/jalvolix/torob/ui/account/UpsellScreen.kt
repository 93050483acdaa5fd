/*
 * Draws a full-screen centered column with a circular badge, a title and subtitle, three
 * check-marked feature rows, a full-width upgrade button and a back text button. The screen holds
 * no state. The two callbacks are passed in, so the caller decides what upgrading and going back
 * do. Colors come from MaterialTheme's color scheme and gaps from the Space tokens, so the layout
 * follows the active theme.
 */
package com.jalvolix.torob.ui.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jalvolix.torob.ui.theme.Space

/** Professional-version upsell screen. */
@Composable
fun UpsellScreen(onBack: () -> Unit, onUpgrade: () -> Unit) {
    val c = MaterialTheme.colorScheme
    // Padding comes after background, so the background fills the whole screen while the content
    // is inset by Space.xl.
    Box(Modifier.fillMaxSize().background(c.background).padding(Space.xl)) {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Clip comes before background so the fill is drawn as a circle; the 80 dp circle
            // around a 40 dp icon leaves 20 dp on each side.
            Box(
                Modifier.size(80.dp).clip(CircleShape).background(c.tertiaryContainer),
                contentAlignment = Alignment.Center,
            ) {
                // A null contentDescription marks the icon as decorative, because the title text
                // carries the meaning.
                Icon(
                    Icons.Default.WorkspacePremium,
                    contentDescription = null,
                    modifier = Modifier.size(40.dp),
                    tint = c.tertiary,
                )
            }
            Spacer(Modifier.height(Space.lg))
            Text("نسخه‌ی حرفه‌ای", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(Space.xs))
            Text(
                "این بخش مخصوص نسخه‌ی حرفه‌ای است.",
                style = MaterialTheme.typography.bodyMedium,
                color = c.onSurfaceVariant,
            )
            // Space.xl gaps separate the header, feature list and actions, while Space.xs gaps
            // pair closely related items.
            Spacer(Modifier.height(Space.xl))
            Feature("بررسی کامل همه‌ی فروشگاه‌ها")
            Feature("مقایسه‌ی کالا به کالا با رقبا")
            Feature("کشف خودکار رقبا")
            Spacer(Modifier.height(Space.xl))
            // The first positional argument is onClick, and fillMaxWidth stretches the button past
            // the column's centered alignment.
            Button(onUpgrade, modifier = Modifier.fillMaxWidth()) {
                Text("ارتقا به حرفه‌ای — پشتیبانی", fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(Space.xs))
            TextButton(onBack) { Text("بازگشت", color = c.onSurfaceVariant) }
        }
    }
}

@Composable
private fun Feature(text: String) {
    val c = MaterialTheme.colorScheme
    // The row fills the width so the check icons line up along the start edge instead of being
    // centered by the parent column.
    Row(Modifier.fillMaxWidth().padding(vertical = Space.xs), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(18.dp), tint = c.primary)
        Spacer(Modifier.width(Space.sm))
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}
