/*
 * Renders a subscription paywall as a header, a period toggle, one column per plan for the chosen
 * period, an error line and a sign-out button. PaywallScreen keeps its own UI state in remembered
 * MutableStates (pending SKU, waiting and completed flags, message, period) and reads the view
 * model's ui and catalog flows. It passes plain values and callbacks down to Header, PeriodToggle
 * and PlanColumn. A purchase goes in order: onPlanSelected asks for a URL and opens it and sets
 * waitingForPayment, the next resume turns that into paymentCompleted plus an account refresh, and
 * an effect then shows the success snackbar and calls onPurchased once the account has an active
 * subscription. Prices come from the catalog map keyed by SKU.
 */
package com.jalvolix.torob.ui.account

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.jalvolix.torob.App
import com.jalvolix.torob.R
import com.jalvolix.torob.account.api.CatalogItemDto
import com.jalvolix.torob.account.billing.Plan
import com.jalvolix.torob.account.billing.PlanPeriod
import com.jalvolix.torob.account.billing.PlanTier
import com.jalvolix.torob.account.billing.Plans
import com.jalvolix.torob.analytics.paywallViewed
import com.jalvolix.torob.analytics.purchaseFailed
import com.jalvolix.torob.analytics.purchaseStarted
import com.jalvolix.torob.ui.theme.Radius
import com.jalvolix.torob.ui.theme.Space
import com.jalvolix.torob.util.rialToToman
import kotlinx.coroutines.launch

/**
 * Paywall: plan columns side by side with a monthly/6-month period toggle.
 *
 * Picking a plan asks the view model for a Zarinpal payment URL and opens it in the browser;
 * when the screen resumes afterwards, the account is refreshed.
 */

private fun writeSelectedSku(state: MutableState<String?>, value: String?) {
    // These helpers only get or set value on the state they are given; the screen reads and writes
    // its local state through them.
    state.value = value
}
private fun writeWaitingForPayment(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readWaitingForPayment(state: MutableState<Boolean>): Boolean = state.value
private fun writePaymentCompleted(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readPaymentCompleted(state: MutableState<Boolean>): Boolean = state.value
private fun writePaymentMessage(state: MutableState<String?>, value: String?) {
    state.value = value
}
private fun readPaymentMessage(state: MutableState<String?>): String? = state.value
private fun writePeriod(state: MutableState<PlanPeriod>, value: PlanPeriod) {
    state.value = value
}
private fun readPeriod(state: MutableState<PlanPeriod>): PlanPeriod = state.value
private fun readSelectedSku(state: MutableState<String?>): String? = state.value
private fun readUiState(state: State<AuthUiState>): AuthUiState = state.value
private fun readCatalog(state: State<Map<String, CatalogItemDto>>): Map<String, CatalogItemDto> = state.value

@Composable
fun PaywallScreen(
    viewModel: AccountViewModel,
    expired: Boolean = false,
    onPurchased: () -> Unit = {},
) {
    // The State holders are kept rather than their values, so reads inside effects, the observer
    // and callbacks see the latest value at the moment they run.
    val ui = viewModel.ui.collectAsState()
    val catalogMap = viewModel.catalog.collectAsState()
    val context = LocalContext.current
    // The cast assumes the application context is an App instance; any other type throws
    // ClassCastException during composition.
    val app = context.applicationContext as App
    // remember keeps one tracker reference across recompositions.
    val tracker = remember { app.eventTracker }
    val snackbarHost = remember { SnackbarHostState() }

    // Keyed on Unit, this runs once each time the screen enters composition, so every entry logs a
    // paywall view and reloads the catalog.
    LaunchedEffect(Unit) {
        tracker.paywallViewed()
        viewModel.loadCatalog()
    }

    // A non-null value means a URL request for that SKU is in flight; it feeds isLoading, which
    // every column shares.
    val selectedSku = remember { mutableStateOf<String?>(null) }
    // Set to true only after the browser intent has been fired; the resume observer consumes it.
    val waitingForPayment = remember { mutableStateOf(false) }
    // Asks the success effect to check the account; it stays true until the account reports an
    // active subscription.
    val paymentCompleted = remember { mutableStateOf(false) }
    val paymentMessage = remember { mutableStateOf<String?>(null) }
    // Held with remember, so the chosen period resets to Monthly if this composition is recreated.
    val period = remember { mutableStateOf(PlanPeriod.Monthly) }

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle so the observer is re-registered for a new owner, and removed on
    // dispose so a screen that has left composition no longer reacts to resumes.
    DisposableEffect(lifecycle) {
        // Returning from the payment page: re-check the account.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && readWaitingForPayment(waitingForPayment)) {
                writeWaitingForPayment(waitingForPayment, false)
                writePaymentCompleted(paymentCompleted, true)
                viewModel.refreshAccount()
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // The string is resolved here because stringResource is composable and cannot be called from
    // the coroutine below.
    val successMsg = stringResource(R.string.paywall_success)
    val successScope = rememberCoroutineScope()
    // Both the flag and the account are keys, so a refresh that lands after the flag was set still
    // triggers a check. For example, a resume sets the flag while the account is inactive and
    // nothing happens; when the refreshed account arrives active, the effect reruns and the
    // condition holds.
    LaunchedEffect(readPaymentCompleted(paymentCompleted), readUiState(ui).account) {
        if (readPaymentCompleted(paymentCompleted) && readUiState(ui).account.hasActiveSubLocal()) {
            writePaymentCompleted(paymentCompleted, false)
            // Clearing the flag restarts this effect, which would cancel the snackbar and skip
            // onPurchased; they run in the screen's own scope.
            successScope.launch {
                snackbarHost.showSnackbar(successMsg)
                onPurchased()
            }
        }
    }

    // This is a local function that is rebuilt on every recomposition and captures the remembered
    // states, so writes from its callbacks reach the same holders.
    fun onPlanSelected(plan: Plan) {
        // Setting the SKU first makes the buy buttons show spinners while the request runs, and
        // clearing the message hides any earlier error.
        writeSelectedSku(selectedSku, plan.sku)
        writePaymentMessage(paymentMessage, null)
        tracker.purchaseStarted(plan.sku)
        // On success, the pending SKU is cleared and the waiting flag is set before the browser is
        // launched. On error, the SKU is cleared, the message is shown and the failure is logged
        // with the SKU.
        viewModel.initiateZarinpalPayment(
            plan.sku,
            onUrl = { url ->
                writeSelectedSku(selectedSku, null)
                writeWaitingForPayment(waitingForPayment, true)
                try {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e: ActivityNotFoundException) {
                    // The waiting flag is reverted so the next resume does not trigger a refresh
                    // for a payment page that never opened, and a fixed message is shown instead.
                    writeWaitingForPayment(waitingForPayment, false)
                    writePaymentMessage(paymentMessage, "مرورگری برای باز کردن درگاه پیدا نشد")
                }
            },
            onError = { msg ->
                writeSelectedSku(selectedSku, null)
                writePaymentMessage(paymentMessage, msg)
                tracker.purchaseFailed(plan.sku, msg)
            },
        )
    }

    // This is true while either a local URL request or a view-model operation is running. It is
    // passed to every column, so all buy buttons switch to spinners together.
    val isLoading = readSelectedSku(selectedSku) != null || readUiState(ui).loading
    Scaffold(
        snackbarHost = { SnackbarHost(hostState = snackbarHost) { data -> Snackbar(data) } },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(Space.md),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Header(expired)
            Spacer(Modifier.height(Space.md))
            PeriodToggle(readPeriod(period)) { writePeriod(period, it) }
            Spacer(Modifier.height(Space.md))
            // An active subscription disables the buy and recheck buttons in every column.
            val isActive = readUiState(ui).account.hasActiveSubLocal()
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
                // Plans.forPeriod decides which columns appear, and weight(1f) gives each column
                // an equal share of the row width.
                Plans.forPeriod(readPeriod(period)).forEach { plan ->
                    PlanColumn(
                        Modifier.weight(1f),
                        plan,
                        readCatalog(catalogMap)[plan.sku],
                        readPeriod(period),
                        isLoading,
                        isActive,
                        onBuy = { onPlanSelected(plan) },
                        onRecheck = {
                            writeWaitingForPayment(waitingForPayment, false)
                            writePaymentCompleted(paymentCompleted, true)
                            viewModel.refreshAccount()
                        },
                    )
                }
            }
            // The message stays visible until the next plan selection clears it or a new error
            // replaces it.
            readPaymentMessage(paymentMessage)?.let { message ->
                Spacer(Modifier.height(Space.md))
                Text(
                    message,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center,
                )
            }
            // Signing out from here lets a user without a plan leave for another account.
            Spacer(Modifier.height(Space.md))
            // This only calls the view model's logout; the screen itself does nothing else on tap.
            TextButton(onClick = { viewModel.logout() }) {
                Text(stringResource(R.string.paywall_logout), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/**
 * The expired flag swaps both the title and the subtitle resource. The icon has a null content
 * description, so it is decorative for accessibility.
 */
@Composable
internal fun Header(expired: Boolean) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier.size(72.dp).clip(CircleShape).background(MaterialTheme.colorScheme.tertiaryContainer),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Default.WorkspacePremium, null, Modifier.size(36.dp), tint = MaterialTheme.colorScheme.tertiary)
        }
        Spacer(Modifier.height(Space.md))
        Text(
            stringResource(if (expired) R.string.paywall_title_expired else R.string.paywall_title),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(Space.xs))
        Text(
            stringResource(if (expired) R.string.paywall_subtitle_expired else R.string.paywall_subtitle),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}

/** Monthly/6-month segmented control. */
@Composable
internal fun PeriodToggle(period: PlanPeriod, onSelect: (PlanPeriod) -> Unit) {
    // The row's rounded surfaceVariant background shows behind any segment that is not selected.
    val colors = MaterialTheme.colorScheme
    Row(
        Modifier
            .clip(RoundedCornerShape(Radius.full))
            .background(colors.surfaceVariant)
            .padding(Space.xs),
    ) {
        // The labels are hard-coded literals rather than resources. A segment is selected when its
        // period equals the current one, so exactly one of the two is highlighted.
        SegItem("ماهانه", period == PlanPeriod.Monthly) { onSelect(PlanPeriod.Monthly) }
        SegItem("۶ماهه", period == PlanPeriod.SixMonth) { onSelect(PlanPeriod.SixMonth) }
    }
}

/**
 * A selected segment is filled with primary and uses white text; an unselected one is transparent.
 * clickable comes before padding in the modifier chain, so the padded area is part of the touch
 * target.
 */
@Composable
private fun SegItem(label: String, selected: Boolean, onClick: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    Box(
        Modifier
            .clip(RoundedCornerShape(Radius.full))
            .background(if (selected) colors.primary else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = Space.xl, vertical = Space.sm),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.SemiBold,
            color = if (selected) Color.White else colors.onSurfaceVariant,
        )
    }
}

/**
 * The Pro tier is drawn with a primary 2dp border, a faint primary container, a sparkle icon and a
 * primary button. Every other tier gets a 1dp outline, the plain surface and a surfaceVariant
 * button.
 */
@Composable
internal fun PlanColumn(
    modifier: Modifier,
    plan: Plan,
    dto: CatalogItemDto?,
    period: PlanPeriod,
    isLoading: Boolean,
    isActive: Boolean,
    onBuy: () -> Unit,
    onRecheck: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val isPro = plan.tier == PlanTier.Pro
    val borderColor = if (isPro) colors.primary else colors.outline
    val containerColor = if (isPro) colors.primaryContainer.copy(alpha = 0.2f) else colors.surface

    Box(
        modifier
            .clip(RoundedCornerShape(Radius.md))
            .background(containerColor)
            .border(if (isPro) 2.dp else 1.dp, borderColor, RoundedCornerShape(Radius.md))
            .padding(Space.md),
    ) {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (isPro) {
                    Icon(Icons.Default.AutoAwesome, null, Modifier.size(16.dp), tint = colors.tertiary)
                    Spacer(Modifier.width(Space.xxs))
                }
                Text(Plans.title(plan.tier), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(Space.md))

            // There are three price cases. A null dto shows a placeholder. A dto with a discount
            // shows the struck-through original above the final amount. Any other dto shows the
            // final amount only. Both amounts go through rialToToman before display.
            if (dto == null) {
                // Price not loaded yet: show a placeholder instead of an amount.
                Text(
                    "در حال دریافت قیمت...",
                    style = MaterialTheme.typography.titleMedium,
                    color = colors.onSurfaceVariant,
                )
            } else if (dto.hasDiscount) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        rialToToman(dto.originalAmount),
                        style = MaterialTheme.typography.bodyMedium,
                        color = colors.onSurfaceVariant,
                        textDecoration = TextDecoration.LineThrough,
                    )
                    Text(rialToToman(dto.finalAmount), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = colors.onSurface)
                }
            } else {
                Text(rialToToman(dto.finalAmount), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = colors.onSurface)
            }
            // The period label comes from the period parameter, not from the plan object.
            Text(
                if (period == PlanPeriod.Monthly) "ماهانه" else "۶ماهه",
                style = MaterialTheme.typography.labelSmall,
                color = colors.onSurfaceVariant,
            )
            Spacer(Modifier.height(Space.md))

            // Features are looked up by tier, so plans of the same tier share the same list in
            // both periods.
            Plans.features(plan.tier).forEach { feature ->
                Row(Modifier.fillMaxWidth().padding(vertical = Space.xxs), verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.Default.Check,
                        null,
                        Modifier.size(14.dp),
                        tint = if (isPro) colors.primary else colors.tertiary,
                    )
                    Spacer(Modifier.width(Space.xs))
                    // long feature lines wrap to two lines in the narrow column, then ellipsize
                    Text(
                        feature,
                        style = MaterialTheme.typography.labelMedium,
                        color = colors.onSurfaceVariant,
                        modifier = Modifier.weight(1f),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Spacer(Modifier.height(Space.md))

            // Buying requires both no active subscription and a loaded catalog entry. isLoading
            // only swaps the button content between a spinner and the label; it is not part of
            // enabled.
            val canBuy = !isActive && dto != null
            Button(
                onClick = onBuy,
                enabled = canBuy,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(Radius.sm),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (isPro) colors.primary else colors.surfaceVariant,
                    contentColor = if (isPro) Color.White else colors.onSurface,
                ),
                contentPadding = PaddingValues(vertical = Space.sm),
            ) {
                if (isLoading) {
                    // The spinner colour is chosen to contrast with the button container: white on
                    // Pro's primary container, primary on surfaceVariant.
                    CircularProgressIndicator(
                        Modifier.size(18.dp),
                        color = if (isPro) Color.White else colors.primary,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text(stringResource(R.string.paywall_buy), fontWeight = FontWeight.SemiBold)
                }
            }
            Spacer(Modifier.height(Space.sm))
            // This is enabled whenever there is no active subscription. A tap does what a resume
            // after payment does: it clears the waiting flag, sets the completed flag and
            // refreshes the account, through the onRecheck lambda.
            TextButton(onClick = onRecheck, enabled = !isActive, modifier = Modifier.fillMaxWidth()) {
                Text("بررسی مجدد اشتراک", color = colors.onSurfaceVariant)
            }
        }
    }
}
