/*
 * Keeps the typed phone number in local state and collects the view model's ui state for its error
 * and loading flags. Each edit keeps only digits, maps them to ASCII, cuts the result to 11
 * characters and clears any shown error. The button sends the number to requestOtp. While
 * ui.loading is true, the button is disabled and shows a spinner in place of its label.
 */
package com.jalvolix.torob.ui.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.jalvolix.torob.R
import com.jalvolix.torob.ui.theme.Radius
import com.jalvolix.torob.ui.theme.Space
import com.jalvolix.torob.util.toAsciiDigits

/** Sign-in, step 1: the phone number the code is sent to. */
@Composable
fun LoginScreen(viewModel: AccountViewModel) {
    val ui by viewModel.ui.collectAsState()
    // Held with remember only, so the typed number starts empty again whenever this composable is
    // recreated.
    var phone by remember { mutableStateOf("") }

    // The background is applied before the padding, so it covers the whole screen while the
    // content sits xxl in from the edges.
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(Space.xxl)) {
        Column(
            Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier.size(80.dp).clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primaryContainer),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Default.Person, null, Modifier.size(36.dp), tint = MaterialTheme.colorScheme.primary) }
            Spacer(Modifier.height(Space.xl))
            Text(stringResource(R.string.app_name), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(Space.xs))
            Text(
                "برای ورود، شمارهٔ موبایل خود را وارد کنید.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(Space.xxl))
            // Persian and Arabic-Indic digits are mapped to ASCII, as on the code screen.
            OutlinedTextField(
                value = phone,
                onValueChange = {
                    phone = it.filter { c -> c.isDigit() || c in '۰'..'۹' || c in '٠'..'٩' }.toAsciiDigits().take(11)
                    viewModel.clearError()
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("شمارهٔ موبایل") },
                placeholder = { Text("09xxxxxxxxx") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                singleLine = true,
                shape = RoundedCornerShape(Radius.sm),
            )
            // The error and its spacer appear only while the view model holds a non-null error.
            ui.error?.let {
                Spacer(Modifier.height(Space.sm))
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(Space.lg))
            // Only blank input and loading disable the button; the length is not checked here, so
            // a single digit is enough to send. Disabling during loading keeps a second tap from
            // starting another request.
            Button(
                onClick = { viewModel.requestOtp(phone) },
                modifier = Modifier.fillMaxWidth(),
                enabled = phone.isNotBlank() && !ui.loading,
                shape = RoundedCornerShape(Radius.sm),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary, contentColor = Color.White,
                ),
                contentPadding = PaddingValues(vertical = Space.md),
            ) {
                // The 20 dp white spinner replaces the label, and the button keeps its padding so
                // its height barely changes.
                if (ui.loading) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                else Text("دریافت کد تأیید", fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
