package com.jalvolix.torob.ui.compare

/** Default content type for list items: none. */
internal object CompareItemsDefault : (Any?) -> Any? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
