/*
 * Renders the subscription card body: a header row with an icon, a title and a status pill pushed
 * to the end of the row. Below it, the card shows either the active plan's name, the days left and
 * the expiry date, or a no-subscription message. When a past subscription is known, that message
 * also names its plan and expiry. The caller passes active and daysLeft separately from sub, and
 * this composable shows them as given without deriving them from sub.
 */
package com.jalvolix.torob.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.jalvolix.torob.account.api.SubscriptionDto
import com.jalvolix.torob.ui.common.Pill
import com.jalvolix.torob.ui.theme.Space
import com.jalvolix.torob.util.toFa
import com.jalvolix.torob.util.toJalaliFa

@Composable
internal fun SubscriptionStatusContent(
    active: Boolean,
    sub: SubscriptionDto?,
    daysLeft: Long,
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.WorkspacePremium, null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.size(Space.sm))
            Text("اشتراک", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            // The weighted spacer takes all leftover row width, which pushes the pill to the far
            // end whatever the title's length.
            Spacer(Modifier.weight(1f))
            // An active subscription gets primary-container colors, while the inactive pill falls
            // back to Pill's default colors.
            if (active) Pill("فعال", MaterialTheme.colorScheme.primaryContainer, MaterialTheme.colorScheme.onPrimaryContainer)
            else Pill("غیرفعال")
        }
        Spacer(Modifier.height(Space.lg))
        // Both conditions must hold. If active is true but sub is null, the else branch runs, and
        // an inactive sub is shown as expired there.
        if (active && sub != null) {
            Text("پلن ${planDisplayName(sub.planCode)}", fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(Space.md))
            Text("${daysLeft.toFa()} روز باقی\u200cمانده", color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(Space.xs))
            Text("تا ${sub.expiresAt.toJalaliFa()}", color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium)
        } else {
            Text("اشتراک فعالی نداری", color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.titleMedium)
            // The second line appears only when a past sub exists, naming its plan and expiresAt
            // date. With a null sub, only the first message is shown.
            if (sub != null) {
                Spacer(Modifier.height(Space.xs))
                Text(
                    "اشتراک ${planDisplayName(sub.planCode)} تو در ${sub.expiresAt.toJalaliFa()} منقضی شده.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
