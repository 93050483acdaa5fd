/*
 * Renders the sign-in screen where the user enters a six-digit one-time code, and passes that code
 * to AccountViewModel for checking. A code reaches verifyOtp by three routes: SMS auto-fill, the
 * text field as soon as six digits are present, or the confirm button. Local Compose state holds
 * the typed code and a resend countdown tied to the current step. The view model's ui state
 * supplies the error text and the loading flag. The close icon returns to phone entry through
 * backToPhone, and the resend action calls requestOtp with the step's phone.
 */
package com.jalvolix.torob.ui.account

import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvolix.torob.ui.theme.Radius
import com.jalvolix.torob.ui.theme.Space
import com.jalvolix.torob.util.SmsCodeAutoFill
import com.jalvolix.torob.util.toFa
import kotlinx.coroutines.delay

@Composable
fun OtpVerifyScreen(viewModel: AccountViewModel, step: AuthStep.EnterCode) {
    // collectAsState recomposes the screen on each emission of the ui flow; only error and loading
    // are read from it here.
    val ui by viewModel.ui.collectAsState()
    // Not keyed on step, so the typed code survives recomposition and stays in place when a new
    // EnterCode step arrives after a resend.
    var code by remember { mutableStateOf("") }
    // When a code arrives by SMS, it overwrites the field, clears any shown error and is verified
    // at once, without waiting for the button.
    SmsCodeAutoFill(true) {
        code = it
        viewModel.clearError()
        viewModel.verifyOtp(it)
    }

    // Countdown until resend is allowed; restarts whenever the step changes.
    val secondsLeft = remember(step) { mutableIntStateOf(step.expiresInSec) }
    // Keyed on step, so a new step cancels the running loop and starts a fresh one. With
    // expiresInSec = 60, the value ticks 60 → 0 over about 60 seconds and the loop then ends. A
    // value of 0 or less skips the loop, so the resend button shows at once.
    LaunchedEffect(step) {
        secondsLeft.intValue = step.expiresInSec
        while (secondsLeft.intValue > 0) {
            delay(1_000)
            secondsLeft.intValue -= 1
        }
    }

    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(Space.xxl)) {
        // Leaves this screen by asking the view model to go back to phone entry; the countdown and
        // typed code are dropped along with the composition.
        IconButton(onClick = { viewModel.backToPhone() }, modifier = Modifier.align(Alignment.TopEnd)) {
            Icon(Icons.Default.Close, contentDescription = null)
        }

        Column(
            Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier.size(80.dp).clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primaryContainer),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Default.LockOpen, null, Modifier.size(36.dp), tint = MaterialTheme.colorScheme.primary) }
            Spacer(Modifier.height(Space.xl))
            Text("کد تأیید", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(Space.xs))
            // The phone is shown exactly as carried by the step, with no reformatting here.
            Text(
                "کد ۶ رقمی به ${step.phone} ارسال شد.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The field below maps each Persian or Arabic-Indic digit to ASCII by its offset from
            // that script's zero: for example, '۷' minus '۰' is 7, giving '7'. It drops any other
            // character, keeps only the first six, and clears the error on every edit. When
            // exactly six digits remain it submits, so pasting eight digits verifies the first
            // six.
            Spacer(Modifier.height(Space.xxl))

            // Single text field for the 6-digit code; Persian and Arabic-Indic digits are normalized to ASCII.
            OutlinedTextField(
                value = code,
                onValueChange = {
                    val clean = it.filter { c -> c.isDigit() || c in '۰'..'۹' || c in '٠'..'٩' }
                        .map { c -> when (c) { in '۰'..'۹' -> '0' + (c - '۰'); in '٠'..'٩' -> '0' + (c - '٠'); else -> c } }
                        .joinToString("").take(6)
                    code = clean
                    viewModel.clearError()
                    if (code.length == 6) viewModel.verifyOtp(code)
                },
                modifier = Modifier.fillMaxWidth(),
                textStyle = MaterialTheme.typography.headlineMedium.copy(
                    fontWeight = FontWeight.Bold, letterSpacing = 8.sp, textAlign = TextAlign.Center,
                ),
                placeholder = { Text("------") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                singleLine = true,
                shape = RoundedCornerShape(Radius.sm),
                colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = MaterialTheme.colorScheme.primary),
            )
            // The error appears only while ui.error is non-null. Because every edit and every
            // auto-fill calls clearError, a stale message disappears as soon as the user types.
            ui.error?.let {
                Spacer(Modifier.height(Space.sm))
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }

            Spacer(Modifier.height(Space.lg))
            // Enabled only with a full six-digit code and no request in flight, so this button
            // cannot send a second request while one is loading.
            Button(
                onClick = { viewModel.verifyOtp(code) },
                modifier = Modifier.fillMaxWidth(),
                enabled = code.length == 6 && !ui.loading,
                shape = RoundedCornerShape(Radius.sm),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary, contentColor = Color.White,
                ),
                contentPadding = PaddingValues(vertical = Space.md),
            ) {
                // While loading, the spinner replaces the label so the button keeps its size.
                if (ui.loading) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                else Text("تأیید کد و ورود", fontWeight = FontWeight.SemiBold)
            }

            Spacer(Modifier.height(Space.md))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
            ) {
                // toFa turns the remaining seconds into the displayed digits. This text shows
                // until the counter reaches zero.
                if (secondsLeft.intValue > 0) {
                    Text(
                        "ارسال دوباره تا ${secondsLeft.intValue.toFa()} ثانیه",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                } else {
                    // Requests a new code for the same phone. If the view model answers with a new
                    // EnterCode step, the step-keyed countdown resets to that step's expiresInSec.
                    TextButton(onClick = { viewModel.requestOtp(step.phone) }) { Text("ارسال دوباره کد") }
                }
            }
        }
    }
}
