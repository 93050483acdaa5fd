package com.jalvolix.torob.ui.shopdetail

/** Passes the given URL to the open-in-Torob callback. */
internal class OpenInTorobAction(
    private val onOpenInTorob: (String) -> Unit,
    private val url: String,
) : () -> Unit {
    override fun invoke() {
        // The URL is fixed at construction; every invoke passes the same string.
        onOpenInTorob(url)
    }
}
