/*
 * Turns a per-item content-type function into an index lookup over items; an index outside the
 * list throws.
 */
package com.jalvolix.torob.ui.productdetail

internal class ProductDetailContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
