/*
 * Icon button whose click only invokes the onBack callback that the caller supplies.
 */
package com.jalvolix.torob.ui.productdetail

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
fun ProductDetailBackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack, content = ProductDetailIcons.backIcon)
}
