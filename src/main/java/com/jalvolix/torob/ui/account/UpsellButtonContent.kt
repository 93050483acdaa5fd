/*
 * Supplies the upgrade button's row content as one shared lambda: a single semi-bold text label
 * placed in the caller's RowScope.
 */
package com.jalvolix.torob.ui.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

object UpsellButtonContent {
  // Content of the upgrade button
  internal val upgradeButtonLabel: @Composable RowScope.() -> Unit = {
    Text("ارتقا به حرفه\u200cای", fontWeight = FontWeight.SemiBold)
  }
}
