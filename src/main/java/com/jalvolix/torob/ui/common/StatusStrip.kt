/*
 * Renders a horizontal status bar that summarises store refresh progress from a map of
 * RefreshState values keyed by Long id. The active subset (Running, Queued, CaptchaRequired)
 * decides whether anything is drawn. It also supplies the count and the average percentage shown
 * in a clickable chip that calls onOpenList. For admins the bar always appears with a leading
 * badge, which is clickable only through onAdminClick. For other users nothing is emitted when no
 * state is active.
 */
package com.jalvolix.torob.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.jalvolix.torob.domain.refresh.RefreshState
import com.jalvolix.torob.util.toFa

/**
 * نوار وضعیت به‌روزرسانی فروشگاه‌ها.
 *
 * Admin: نشان «Admin» در ابتدای نوار.
 * انتهای نوار: chipِ «N فروشگاه در حال به‌روزرسانی» + درصد میانگین.
 * کلیک روی chip → onOpenList.
 *
 * برای User: اگر هیچ refresh فعالی نیست → هیچی نمایش نمی‌ده.
 */
@Composable
fun StatusStrip(
    isAdmin: Boolean,
    states: Map<Long, RefreshState>,
    onOpenList: () -> Unit,
    onAdminClick: (() -> Unit)? = null
) {
    // active: Running + Queued + کپچا
    val active = states.values.filter {
        // Any other RefreshState subtype is left out of both the active count and the average
        // below.
        it is RefreshState.Running ||
        it is RefreshState.Queued ||
        it is RefreshState.CaptchaRequired
    }

    // برای کاربر عادی، اگر هیچ فعالیتی نیست → strip رو اصلاً نمایش نده
    if (!isAdmin && active.isEmpty()) return

    val activeCount = active.size
    // Averages by summing pct over the active states and dividing by their count, e.g. 40 and 80
    // give 120 / 2 = 60. The zero guard matters because an admin passes the early return even with
    // no active states.
    val avgPct = if (activeCount > 0) active.sumOf { it.pct } / activeCount else 0

    Surface(
        color = MaterialTheme.colorScheme.surfaceVariant,
        tonalElevation = 2.dp
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Admin badge
            if (isAdmin) {
                // Pill-shaped badge. The clickable modifier is disabled when onAdminClick is null,
                // so with the default argument the badge takes no clicks.
                Box(
                    Modifier
                        .clip(RoundedCornerShape(50))
                        .background(Color(0xFFFFC107))
                        .clickable(enabled = onAdminClick != null) { onAdminClick?.invoke() }
                        .padding(horizontal = 8.dp, vertical = 2.dp)
                ) {
                    Text(
                        "Admin",
                        color = Color(0xFF3E2C00),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }

            // The weighted spacer takes all remaining width, pushing the chip to the row's end
            // whether or not the badge is present.
            Spacer(Modifier.weight(1f))

            // Sync-status chip
            if (activeCount > 0) {
                // Drawn only when something is active, so an admin with an idle map sees just the
                // badge.
                Row(
                    Modifier
                        .clip(RoundedCornerShape(50))
                        .background(MaterialTheme.colorScheme.primaryContainer)
                        .clickable { onOpenList() }
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Decorative icon with no content description; the text beside it carries the
                    // meaning.
                    Icon(
                        Icons.Default.Refresh,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = MaterialTheme.colorScheme.onPrimaryContainer
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(
                        "${activeCount.toFa()} فروشگاه در حال به\u200cروزرسانی · ${avgPct.toFa()}\u066a",
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }
        }
    }
}
