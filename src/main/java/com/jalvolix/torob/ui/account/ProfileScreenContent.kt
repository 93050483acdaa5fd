/*
 * Renders an account profile as one vertically scrolling column: a user header card, a
 * subscription card, a buy button, a logout button and a settings card. All data arrives through
 * the constructor, so the screen keeps no state of its own. Its only effects are the onBuy
 * callback, the view model's logout, a dial intent started on the given context, and writes to the
 * shared legal-document state.
 */
package com.jalvolix.torob.ui.account

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jalvolix.torob.account.api.SubscriptionDto
import com.jalvolix.torob.account.api.UserDto
import com.jalvolix.torob.ui.common.AppCard
import com.jalvolix.torob.ui.common.ThinDivider
import com.jalvolix.torob.ui.legal.LegalDocType
import com.jalvolix.torob.ui.theme.Space

/**
 * The caller passes in values it has already worked out, such as active and daysLeft. Nothing here
 * recomputes them from sub, so the caller must keep the three consistent.
 */
private class ProfileScreenContent(
    private val onBuy: () -> Unit,
    private val viewModel: AccountViewModel,
    private val user: UserDto,
    private val active: Boolean,
    private val sub: SubscriptionDto?,
    private val daysLeft: Long,
    private val context: Context,
    private val legalDocDelegate: MutableState<LegalDocType?>,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // Modifier order matters. The outer padding comes before verticalScroll, so those insets
        // stay fixed while the content scrolls. The Space.lg padding comes after it, so it scrolls
        // along with the content.
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(Space.lg),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            AppCard(Modifier.fillMaxWidth()) { ProfileHeaderCard(user) }
            Spacer(Modifier.height(Space.lg))
            AppCard(Modifier.fillMaxWidth()) {
                // sub may be null, and the card receives it as is, together with active and
                // daysLeft.
                ProfileSubscriptionCard(active, sub, daysLeft)
            }
            Spacer(Modifier.height(Space.lg))
            // Only the label depends on active. The click always goes to onBuy, whatever that flag
            // is.
            Button(onClick = onBuy, Modifier.fillMaxWidth()) {
                ProfileButtonContent(active)
            }
            Spacer(Modifier.height(Space.sm))
            // Logout is delegated straight to the view model; this screen does nothing else after
            // the click.
            OutlinedButton(onClick = viewModel::logout, Modifier.fillMaxWidth()) {
                Text("خروج از حساب کاربری")
            }
            Spacer(Modifier.height(Space.lg))
            AppCard(Modifier.fillMaxWidth()) {
                Column(Modifier.fillMaxWidth()) {
                    SettingRow(Icons.Default.SupportAgent, "تماس با پشتیبانی", "09000000000") {
                        // ACTION_DIAL only opens the dialer with the number filled in. It does not
                        // place the call itself.
                        context.startActivity(
                            Intent(Intent.ACTION_DIAL, Uri.parse("tel:09000000000")),
                        )
                    }
                    ThinDivider()
                    SettingRow(Icons.Default.Description, "قوانین و شرایط استفاده") {
                        // Writing the shared MutableState recomposes every composable that reads
                        // it, which is how the terms document gets selected. This screen never
                        // sets it back to null.
                        legalDocDelegate.value = LegalDocType.TERMS
                    }
                    ThinDivider()
                    SettingRow(Icons.Default.PrivacyTip, "حریم خصوصی") {
                        // Same mechanism as the terms row, but it selects PRIVACY.
                        legalDocDelegate.value = LegalDocType.PRIVACY
                    }
                }
            }
        }
    }
}
