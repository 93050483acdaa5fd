/*
 * Wraps the archived shop list for the UI; starts empty.
 */
package com.jalvolix.torob.ui.archived

import com.jalvolix.torob.data.db.ShopEntity

data class ArchivedUiState(val shops: List<ShopEntity> = emptyList())
