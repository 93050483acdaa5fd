/*
 * Unregisters the held observer from its lifecycle when Compose disposes the effect that returned
 * this result.
 */
package com.jalvolix.torob.ui.account

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class ObserverDisposable(private val lifecycle: Lifecycle, private val observer: LifecycleEventObserver): DisposableEffectResult {
override fun dispose() {
            lifecycle.removeObserver(observer)
        }
}
