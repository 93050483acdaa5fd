package com.jalvolix.torob.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.provider.Telephony
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

private val SIX_DIGITS = Regex("(?<!\\d)(\\d{6})(?!\\d)")

/**
 * While [enabled], listens for incoming SMS and hands the first 6-digit code in a message to
 * [onCode]. Needs the RECEIVE_SMS permission; without it no message arrives and nothing happens.
 */
@Composable
fun SmsCodeAutoFill(enabled: Boolean, onCode: (String) -> Unit) {
    val context = LocalContext.current
    val latest = rememberUpdatedState(onCode)
    DisposableEffect(context, enabled) {
        if (!enabled) return@DisposableEffect onDispose { }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                val text = Telephony.Sms.Intents.getMessagesFromIntent(intent)
                    ?.joinToString("") { it?.messageBody.orEmpty() }.orEmpty()
                SIX_DIGITS.find(text.toAsciiDigits())?.let { latest.value(it.value) }
            }
        }
        ContextCompat.registerReceiver(
            context, receiver, IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION),
            ContextCompat.RECEIVER_EXPORTED,
        )
        onDispose { context.unregisterReceiver(receiver) }
    }
}
