package com.jalvolix.torob.ui

/**
 * File-private; declaration order fixes ordinals, so values() lists Login before Home.
 */
private enum class Gate {
    Login,
    Home
}
