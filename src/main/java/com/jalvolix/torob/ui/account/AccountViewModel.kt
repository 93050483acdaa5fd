/*
 * Runs a phone-and-code sign-in flow for the UI and merges its local flows with the repository's
 * account state into the single ui StateFlow. requestOtp moves step to EnterCode, and a successful
 * verifyOtp moves it back to EnterPhone. requestOtp, verifyOtp and initiateZarinpalPayment return
 * early while loading is true. API errors surface their own message, and any other throwable
 * becomes a fixed connection-error text. Catalog and confirmed-subscription state are updated by
 * their own calls and are independent of the wizard step.
 */
package com.jalvolix.torob.ui.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.viewModelFactory
import com.jalvolix.torob.App
import com.jalvolix.torob.account.AccountRepository
import com.jalvolix.torob.account.api.ApiException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Drives the phone/OTP sign-in flow. Holds the wizard step, loading flag and
 * messages, and combines them with the repository's account state into [AuthUiState].
 */
class AccountViewModel(
    private val repo: AccountRepository,
) : ViewModel() {

    /**
     * Starts at EnterPhone; requestOtp is the only place that sets EnterCode.
     */
    private val step = MutableStateFlow<AuthStep>(AuthStep.EnterPhone)
    private val loading = MutableStateFlow(false)
    private val error = MutableStateFlow<String?>(null)
    private val info = MutableStateFlow<String?>(null)

    /**
     * Emitted when verify-otp reports a first login for an account that
     * already had a subscription.
     */
    private val _trialGranted = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * With replay 0 and a buffer of one, tryEmit never suspends, but the event is dropped when no
     * collector is active.
     */
    val trialGranted: SharedFlow<Unit> = _trialGranted

    /** Catalog items keyed by SKU. */
    private val _catalog = MutableStateFlow<Map<String, com.jalvolix.torob.account.api.CatalogItemDto>>(emptyMap())
    val catalog: StateFlow<Map<String, com.jalvolix.torob.account.api.CatalogItemDto>> = _catalog

    /** Subscription state confirmed by the latest verify-otp or account refresh; null when unknown. */
    private val subscriptionConfirmedActive = MutableStateFlow<Boolean?>(null)

    /**
     * The repository state and four local flows are combined first, then
     * subscriptionConfirmedActive is folded in. initialized = true tells real emissions apart from
     * the AuthUiState() default. Upstream stays active for 5 seconds after the last collector
     * leaves.
     */
    val ui: StateFlow<AuthUiState> = combine(repo.state, step, loading, error, info) { s, st, ld, err, inf ->
        AuthUiState(step = st, account = s, loading = ld, error = err, info = inf, initialized = true)
    }.combine(subscriptionConfirmedActive) { ui, confirmed ->
        ui.copy(subscriptionConfirmedActive = confirmed)
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        AuthUiState()
    )

    /**
     * Failures are swallowed, so the previous map is kept. If two items share a SKU, associateBy
     * keeps the later one.
     */
    fun loadCatalog(gateway: String = "zarinpal") {
        viewModelScope.launch {
            runCatching { repo.catalog(gateway) }
                .onSuccess { list -> _catalog.value = list.associateBy { it.sku } }
        }
    }

    fun requestOtp(phone: String) {
        // Ignores new requests while one is in flight.
        if (loading.value) return
        viewModelScope.launch {
            error.value = null
            info.value = null
            loading.value = true
            try {
                val res = repo.requestOtp(phone.trim())
                // The trimmed phone is kept so verifyOtp sends it back unchanged; expiresInSec is
                // whatever the repository returned.
                step.value = AuthStep.EnterCode(phone = phone.trim(), expiresInSec = res)
                // Shows the phone as typed, untrimmed.
                info.value = "کد به $phone ارسال شد"
            } catch (e: ApiException) {
                error.value = e.message
            } catch (t: Throwable) {
                error.value = "خطای ارتباط با سرور"
            } finally {
                loading.value = false
            }
        }
    }

    fun verifyOtp(code: String) {
        // Silently does nothing unless the wizard is at the code step.
        val current = step.value as? AuthStep.EnterCode ?: return
        if (loading.value) return
        viewModelScope.launch {
            error.value = null
            loading.value = true
            try {
                val result = repo.verifyOtp(current.phone, code.trim())
                // Recorded before the trial check, so ui reflects the server's answer even when no
                // trial event fires.
                subscriptionConfirmedActive.value = result.subscriptionActive
                // Fires only when both flags are true, for example firstLogin=true and
                // hasSubscription=false emits nothing.
                if (result.firstLogin && result.hasSubscription) _trialGranted.tryEmit(Unit)
                // Success: reset the wizard to its first step.
                step.value = AuthStep.EnterPhone
            } catch (e: ApiException) {
                error.value = e.message
            } catch (t: Throwable) {
                error.value = "خطای ارتباط با سرور"
            } finally {
                loading.value = false
            }
        }
    }

    /** Returns the wizard to the phone step and clears messages. */
    fun backToPhone() {
        step.value = AuthStep.EnterPhone
        error.value = null
        info.value = null
    }

    /**
     * Starts a Zarinpal purchase for [sku]. Passes the gateway URL to onUrl;
     * errors come back via onError.
     */
    fun initiateZarinpalPayment(
        sku: String,
        onUrl: (gatewayUrl: String) -> Unit,
        onError: (message: String) -> Unit,
    ) {
        if (loading.value) return
        viewModelScope.launch {
            error.value = null
            loading.value = true
            try {
                val url = repo.zarinpalInitiate(sku)
                // The callback runs inside the launched coroutine, before loading is reset.
                onUrl(url)
            } catch (e: ApiException) {
                // Falls back to a generic message when the exception carries none.
                onError(e.message ?: "خطایی پیش آمد")
            } catch (t: Throwable) {
                onError("خطای ارتباط با سرور")
            } finally {
                loading.value = false
            }
        }
    }

    /** Re-reads the account and updates the confirmed subscription state. */
    fun refreshAccount() {
        viewModelScope.launch {
            // A null account maps to false rather than null; a failed call leaves the previous
            // value.
            runCatching { repo.refreshMe() }
                .onSuccess { acct -> subscriptionConfirmedActive.value = acct?.isActive == true }
        }
    }

    fun logout() {
        viewModelScope.launch {
            loading.value = true
            try {
                repo.logout()
            } finally {
                loading.value = false
                subscriptionConfirmedActive.value = null
            }
        }
    }

    /**
     * Leaves info untouched.
     */
    fun clearError() { error.value = null }

    companion object {
        /**
         * Builds the view model around the app-wide accountRepository, so every instance shares
         * that repository's state.
         */
        fun factory(app: App): ViewModelProvider.Factory = viewModelFactory {
            addInitializer(AccountViewModel::class) {
                AccountViewModel(app.accountRepository)
            }
        }
    }
}
