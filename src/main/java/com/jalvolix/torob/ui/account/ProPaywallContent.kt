/*
 * Renders the scrollable paywall body: a header, a period toggle, one Pro plan column, error and
 * verification messages, a support dial button and logout. Every piece of state comes in as a
 * Compose State holder owned by the caller. Reading .value here subscribes this composition to
 * changes, and writes such as the chosen period or the payment flag flow straight back to the
 * caller. Buying goes through the supplied purchase callback, while a recheck marks the payment
 * completed and asks the view model to refresh the account.
 */
package com.jalvolix.torob.ui.account

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.jalvolix.torob.account.api.CatalogItemDto
import com.jalvolix.torob.account.billing.Plan
import com.jalvolix.torob.account.billing.PlanPeriod
import com.jalvolix.torob.account.billing.PlanTier
import com.jalvolix.torob.account.billing.Plans
import com.jalvolix.torob.ui.theme.Space
import com.jalvolix.torob.util.toFa

/**
 * Scrollable content of the paywall scaffold, showing the Pro plan.
 */
internal class ProPaywallContent(private val isExpired: Boolean, private val anyLoading: Boolean, private val purchase: (Plan) -> Unit, private val viewModel: AccountViewModel, private val ctx: Context, private val periodState: MutableState<PlanPeriod>, private val catalogState: State<Map<String, CatalogItemDto>>, private val purchasingState: MutableState<String?>, private val paymentCompletedState: MutableState<Boolean>, private val localErrorState: MutableState<String?>, private val uiState: State<AuthUiState>, private val pendingPaymentState: MutableState<Boolean>) {
/**
 * The operator form lets the caller invoke an instance like a composable function, passing the
 * scaffold's inner padding.
 */
@Composable
operator fun invoke(innerPadding: PaddingValues) {
    // The scaffold padding sits outside verticalScroll so the scrolling area stays clear of the
    // bars, while the later padding is inside the scrolled content and moves with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Space.xl, vertical = Space.xxl),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Header(expired = isExpired)
        Spacer(Modifier.height(Space.xl))

        // ── Global period toggle ──────────────────────────────────────
        val selectedPeriod = periodState.value
        // Writing periodState recomposes this body, so the plan, catalog entry and purchasing flag
        // below are all re-derived for the new period.
        PeriodToggle(
            period = selectedPeriod,
            onSelect = { periodState.value = it },
        )

        // Show the free-month offer when the 6-month period is selected
        if (periodState.value == PlanPeriod.SixMonth) {
            // This offer line appears only for the six-month period; other periods go straight to
            // the larger spacer.
            Spacer(Modifier.height(Space.xs))
            Text(
                text = "با اشتراک ۶ماهه، ${1.toFa()} ماه رایگان 🎁",
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        Spacer(Modifier.height(Space.lg))

        // ── Single Pro column ─────────────────────────────────────────
        val proPlan = Plans.forTier(PlanTier.Pro, periodState.value)
        // The plan's SKU keys the catalog map; when the catalog has no entry for it yet,
        // PlanColumn receives a null dto.
        val proDto  = catalogState.value[proPlan.sku]
        // True only while this SKU is the one being bought.
        val isProPurchasing = purchasingState.value == proPlan.sku

        // The recheck path sets paymentCompleted, which turns on the verifying text below, and
        // refreshes the account.
        PlanColumn(
            modifier = Modifier.fillMaxWidth(),
            plan = proPlan,
            dto  = proDto,
            period = periodState.value,
            isLoading = isProPurchasing,
            isActive = uiState.value.account.hasActiveSubLocal(),
            onBuy = { purchase(proPlan) },
            onRecheck = {
                paymentCompletedState.value = true
                viewModel.refreshAccount()
            },
        )

        Spacer(Modifier.height(Space.lg))
        // The local error and the view model's error are independent, so both lines can show at
        // once.
        localErrorState.value?.let { e ->
            Text(text = e, color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall)
        }
        uiState.value.error?.let { msg ->
            Text(text = msg, color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall)
        }
        // Show "verifying payment" text while pending
        val isVerifying = pendingPaymentState.value || paymentCompletedState.value
        // Either flag turns the text on; nothing here clears them, so it stays until the caller
        // resets them.
        if (isVerifying) {
            Text(
                text = "در انتظار تأیید پرداخت...",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }

        Spacer(Modifier.height(Space.md))
        // ACTION_DIAL only opens the dialer with the number filled in; if no app handles it, the
        // failure is shown through localErrorState in the error line above.
        TextButton(onClick = {
            try { ctx.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:09000000000"))) }
            catch (e: ActivityNotFoundException) { localErrorState.value = "برنامه‌ی تماس پیدا نشد" }
        }) { Text("اتصال به پشتیبانی") }

        Spacer(Modifier.height(Space.xs))
        TextButton(onClick = { viewModel.logout() }) { Text("خروج") }
    }
}
}
