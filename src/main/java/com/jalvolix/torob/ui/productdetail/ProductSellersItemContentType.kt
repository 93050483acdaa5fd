package com.jalvolix.torob.ui.productdetail

// Seller rows get no content type.
fun ProductSellersItemContentType(item: Any?): Any? = null
