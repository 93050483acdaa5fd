package com.jalvolix.torob.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext

import com.jalvolix.torob.App
import com.jalvolix.torob.account.api.VersionCheckResp
import com.jalvolix.torob.ui.account.AuthStep
import com.jalvolix.torob.ui.account.LoginScreen
import com.jalvolix.torob.ui.account.OtpVerifyScreen

/**
 * The account gate: a required update shows [UpdateRequiredScreen]; otherwise [SplashScreen]
 * until the account state is initialized, then the phone login / OTP screens or
 * [HomeNavHost], depending on [Gate].
 */
@Composable
internal fun MainContent(app: App, activity: MainActivity, openCaptcha: () -> Unit) {
    val ui by activity.accountViewModel.ui.collectAsState()
    val context = LocalContext.current
    // The version check is handled before the account gate, so a required update also
    // blocks the login screens. null = no update required.
    val blockingUpdate = remember { mutableStateOf<VersionCheckResp?>(null) }
    // Keyed on Unit, so the version check runs once when this enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { checkForForcedUpdate(app, blockingUpdate) }

    val update = blockingUpdate.value
    if (update != null) {
        val changelog = update.changelog
        // Keyed on context and update, so recompositions reuse the same click lambda until either
        // changes.
        val launchUpdate = remember(context, update) {
            {
                try {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(update.downloadUrl)))
                } catch (e: ActivityNotFoundException) {
                    // No app able to open it — the screen stays up, tap is a no-op.
                }
            }
        }
        UpdateRequiredScreen(changelog = changelog, onUpdate = launchUpdate)
        return // the gate below never renders
    }

    // Runs again whenever the account token changes.
    val token = ui.account.token
    // Placed before the initialized check, so token changes are reported even while the splash is
    // showing.
    LaunchedEffect(token) { activity.onTokenChanged(ui.account.token) }

    // Nothing but the splash renders until the account state is initialized.
    if (!ui.initialized) {
        SplashScreen()
        return
    }

    // The gate picks only Login or Home. Within Login, the current auth step picks the screen.
    when (gateFor(ui.account)) {
        // Sign-in / OTP screens render outside the nav host.
        // The when-over-sealed-step is exhaustive, so a future gate step is a compile error here.
        Gate.Login -> when (val step = ui.step) {
            is AuthStep.EnterPhone -> LoginScreen(activity.accountViewModel)
            is AuthStep.EnterCode -> OtpVerifyScreen(activity.accountViewModel, step)
        }
        // Signed in: the main nav host.
        Gate.Home -> activity.HomeNavHost(app, openCaptcha)
    }
}
