/*
 * Fills a button's row with a cart icon, a small gap and a label. It extends RowScope, so it can
 * only be called inside a Row, such as a button's content slot.
 */
package com.jalvolix.torob.ui.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jalvolix.torob.ui.theme.Space

@Composable
internal fun RowScope.SubscriptionButtonContent(
    active: Boolean,
) {
    // A null content description marks the icon as decorative, so accessibility services read only
    // the label.
    Icon(Icons.Default.ShoppingCart, null, Modifier.size(18.dp))
    Spacer(Modifier.size(Space.sm))
    // The label depends on active alone, so an expired subscription and no subscription at all get
    // the same text.
    Text(if (active) "تمدید اشتراک" else "خرید اشتراک")
}
