/*
 * Each invocation hands back the given activity's ViewModelStore, looked up at call time.
 */
package com.jalvolix.torob.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class MainActivityStore2(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
