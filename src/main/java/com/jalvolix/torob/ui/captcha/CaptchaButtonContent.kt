/*
 * Supplies two Compose content lambdas for a button's row. Each lambda draws an icon with no
 * content description, then a 6 dp spacer, then a text label. The pause variant uses an 18 dp icon
 * and medium weight. The continue variant uses a 20 dp icon, semibold weight and a string
 * resource. Both have a RowScope receiver, so they can only be invoked inside a Row-based slot
 * such as a Material button's content.
 */
package com.jalvolix.torob.ui.captcha

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jalvolix.torob.R

/**
 * Because this is a singleton and both fields are internal vars, code in the same module can
 * reassign either lambda, and every later reader sees the new value.
 */
object CaptchaButtonContent {

    // Button content: pause icon followed by the pause label
    internal var pauseButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Filled.Pause,
            null,
            Modifier.size(18.dp)
        )
        Spacer(Modifier.size(6.dp))
        Text(
            "\u062a\u0648\u0642\u0641 \u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc",
            fontWeight = FontWeight.Medium
        )
    }

    // Button content: check icon followed by the continue label
    internal var continueButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Filled.Check,
            null,
            Modifier.size(20.dp)
        )
        Spacer(Modifier.size(6.dp))
        Text(
            stringResource(R.string.continue_after_captcha),
            fontWeight = FontWeight.SemiBold
        )
    }
}
