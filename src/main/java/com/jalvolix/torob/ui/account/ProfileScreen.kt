/*
 * Renders the account profile page from the view model's `ui` state: a header with an avatar and
 * the user's email, a subscription card, and a list of shortcut rows. The subscription card's
 * text, warning and button colours depend on whether the subscription is still active. Tapping a
 * shortcut only stores a `LegalDocType` in remembered `legalDoc` state. While that state is
 * non-null, `LegalDocumentScreen` is drawn in the same `Box` above the `Scaffold`, and its back
 * callback sets the state to null to reveal the profile again. `SettingRow` lays out each
 * shortcut, and `planDisplayName` turns plan codes into Persian titles for the subscription card.
 */
package com.jalvolix.torob.ui.account

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.NavigateBefore
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.DocumentScanner
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jalvolix.torob.ui.legal.LegalDocType
import com.jalvolix.torob.ui.legal.LegalDocumentScreen
import com.jalvolix.torob.ui.theme.Space

/** "مشخصات کاربر" page. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(viewModel: AccountViewModel, onBack: () -> Unit, onBuy: () -> Unit) {
    // `collectAsState` makes the screen recompose on each new `ui` value, and user and
    // subscription are read again from `ui.account` every time.
    val ui by viewModel.ui.collectAsState()
    val user = ui.account.user
    val sub = ui.account.subscription
    // Current time in whole seconds. Comparing it with `expiresAt` treats `expiresAt` as Unix
    // seconds. It is read only during composition, so the remaining days do not change while the
    // screen sits idle without recomposing.
    val now = System.currentTimeMillis() / 1000
    // Active only when expiry is strictly in the future; an `expiresAt` equal to `now` already
    // counts as expired.
    val active = sub != null && sub.expiresAt > now
    // Ceiling division by 86400 seconds: adding 86399 rounds any partial day up. For 3600 s left,
    // (3600 + 86399) / 86400 = 1. For exactly 86400 s it is 1, and for 86401 s it is 2. An
    // inactive or missing subscription gives 0. The repeated `sub != null` lets the compiler
    // smart-cast `sub` here.
    val daysRemaining = if (active && sub != null) (sub.expiresAt - now + 86399) / 86400 else 0L

    // Null means no overlay. `remember` keeps the choice across recompositions but not across
    // activity recreation.
    var legalDoc by remember { mutableStateOf<LegalDocType?>(null) }

    // `Box` children are stacked in order, so the legal panel added after the `Scaffold` is drawn
    // on top of it and covers the whole page.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("مشخصات کاربر", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium) },
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            Icon(Icons.AutoMirrored.Filled.NavigateBefore, null)
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background)
                )
            },
        ) { inner ->
            Column(
                modifier = Modifier
                    .padding(inner)
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(Space.md),
                verticalArrangement = Arrangement.spacedBy(Space.md),
            ) {
                // Header — avatar + email
                TorobCard {
                    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
                        // A 72 dp circle tinted with 10% primary colour holds a 40 dp person icon.
                        Box(
                            modifier = Modifier
                                .size(72.dp)
                                .clip(CircleShape)
                                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.10f)),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                Icons.Filled.Person,
                                contentDescription = null,
                                modifier = Modifier.size(40.dp),
                                tint = MaterialTheme.colorScheme.primary
                            )
                        }
                        Spacer(Modifier.height(Space.sm))
                        // Falls back to the "unknown" text when either the user or the email is
                        // null.
                        Text(
                            text = user?.email ?: "نامشخص",
                            fontWeight = FontWeight.ExtraBold,
                            style = MaterialTheme.typography.headlineMedium,
                        )
                    }
                }

                // Subscription / trial block — always shown.
                TorobCard {
                    // The card is always shown: either the subscription details or a prompt to
                    // buy, when no subscription object exists.
                    if (sub != null) {
                        // Gift + custom labels carry their own meaning; surface
                        // them directly as the plan name.
                        val isGiftLabel = sub.label == "gift" || sub.label == "custom"
                        // `isGiftLabel` already implies a non-null label, but the explicit null
                        // check lets the compiler smart-cast `sub.label` to `String` for the call.
                        val planLabel = if (isGiftLabel && sub.label != null) {
                            // Hours come from the rounded-up day count, not the exact remaining
                            // time. One real hour left gives 1 day, so 24 hours are passed on; an
                            // expired gift gives 0.
                            val hours = daysRemaining * 24L
                            PlanRegistry.giftPlanDisplayName(hours, sub.label)
                        } else {
                            // Any other label, including null, names the plan by its code instead.
                            planDisplayName(sub.planCode)
                        }
                        // The subtitle shows the day count while active; otherwise it shows the
                        // expired text even though the subscription object still exists.
                        ListRow(
                            icon = Icons.Filled.Star,
                            iconBg = MaterialTheme.colorScheme.primary,
                            title = "اشتراک ${planLabel}",
                            subtitle = if (active) "$daysRemaining روز باقی‌مانده"
                                       else "پایان اعتبار",
                        )
                        // `daysRemaining` is 0 whenever the subscription is inactive, so this
                        // renewal warning appears only for an active subscription ending within
                        // seven rounded-up days.
                        if (daysRemaining in 1..7) {
                            Spacer(Modifier.height(Space.sm))
                            Text(
                                "برای جلوگیری از قطع سرویس، قبل از پایان اشتراک تمدید کنید.",
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                        Spacer(Modifier.height(Space.md))
                        // The same `onBuy` callback serves renewal and first purchase. While
                        // active, the colours are swapped to a muted surface with primary text so
                        // the button reads as secondary.
                        Button(
                            onClick = onBuy,
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (active) MaterialTheme.colorScheme.surfaceVariant
                                                 else MaterialTheme.colorScheme.primary,
                                contentColor = if (active) MaterialTheme.colorScheme.primary
                                               else MaterialTheme.colorScheme.onPrimary,
                            )
                        ) {
                            Icon(Icons.Filled.Star, null, modifier = Modifier.size(16.dp))
                            Spacer(Modifier.size(Space.sm))
                            Text(
                                if (active) "تمدید اشتراک" else "انتخاب پلن و پرداخت",
                                fontWeight = FontWeight.Bold
                            )
                        }
                    } else {
                        // Without a subscription, both this row and the button below call `onBuy`.
                        ListRow(
                            icon = Icons.Filled.AccessTime,
                            iconBg = MaterialTheme.colorScheme.tertiary,
                            title = "حساب بدون اشتراک",
                            subtitle = "برای استفاده از امکانات فروشگاه ثبت‌نام کنید",
                            onClick = onBuy,
                        )
                        Spacer(Modifier.height(Space.sm))
                        Button(onClick = onBuy, modifier = Modifier.fillMaxWidth()) {
                            Text("انتخاب پلن و پرداخت", fontWeight = FontWeight.Bold)
                        }
                    }
                }

                // Settings shortcuts
                TorobCard(contentPadding = androidx.compose.foundation.layout.PaddingValues(0.dp)) {
                    // Each row only assigns `legalDoc`. Opening the document happens through the
                    // overlay at the bottom of the `Box` on the next recomposition.
                    SettingRow(Icons.AutoMirrored.Filled.HelpOutline, "راهنمای بخش تنظیمات",
                        onClick = { legalDoc = LegalDocType.HOW_IT_WORKS })
                    Divider()
                    SettingRow(Icons.Filled.BugReport, "گزارش مشکل و پشتیبانی", "راه ارتباطی",
                        onClick = { legalDoc = LegalDocType.SUPPORT })
                    Divider()
                    SettingRow(Icons.Filled.Lock, "حریم خصوصی ما",
                        onClick = { legalDoc = LegalDocType.PRIVACY })
                    Divider()
                    SettingRow(Icons.Filled.Description, "دانلود مستندات", "PWA نسخه دسکتاپ",
                        onClick = { legalDoc = LegalDocType.DOWNLOAD_DOCS })
                    Divider()
                    SettingRow(Icons.Filled.Shield, "سیاست استفاده از محتوا",
                        onClick = { legalDoc = LegalDocType.CONTENT_POLICY })
                    Divider()
                    SettingRow(Icons.Filled.Description, "متن مجوز نگارش",
                        onClick = { legalDoc = LegalDocType.LICENSE })
                    Divider()
                    SettingRow(Icons.Filled.DocumentScanner, "در باره نسخه 3.0.0",
                        onClick = { legalDoc = LegalDocType.ABOUT })
                    Divider()
                    // This row and the download-docs row above both open `DOWNLOAD_DOCS`; only
                    // their label and trailing text differ.
                    SettingRow(Icons.Filled.Description, "نسخه موبایل",
                        value = "قابلیت حالت متن‌گفتار",
                        onClick = { legalDoc = LegalDocType.DOWNLOAD_DOCS })
                }

            }
        }

        // Inline legal panel drawn over the profile page
        legalDoc?.let { doc ->
            LegalDocumentScreen(
                type = doc,
                onBack = { legalDoc = null }
            )
        }
    }
}

/**
 * One tappable shortcut row: icon, label, optional muted value text, and a trailing arrow.
 * `clickable` comes before `padding` in the modifier chain, so the touch target and ripple include
 * the vertical padding, not just the content.
 */
@Composable
private fun SettingRow(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    label: String,
    value: String? = null,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(vertical = Space.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.size(Space.md))
        Text(label, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
        // A weighted spacer takes all leftover width, pushing the value and arrow to the row's
        // trailing edge while the icon and label stay at the start.
        Spacer(Modifier.weight(1f))
        // When no value is given, the arrow follows the spacer directly, with no extra gap.
        if (value != null) {
            Text(
                value,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.size(Space.sm))
        }
        // The auto-mirrored arrow flips under right-to-left layout, so it points toward the
        // trailing side in either direction.
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** Map a plan code (pro / basic / trial / admin / gift) to a Persian label. */
internal fun planDisplayName(planCode: String): String = when (planCode) {
    "pro" -> "حرفه‌ای"
    "basic" -> "پایه"
    "trial" -> "آزمایشی"
    "admin" -> "ویژه"
    "gift" -> "هدیه"
    else -> planCode
}
