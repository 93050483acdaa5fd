/*
 * Turns a per-item key function into an index lookup over items, giving lazy-list keys by
 * position.
 */
package com.jalvolix.torob.ui.productdetail

internal class ProductDetailItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
