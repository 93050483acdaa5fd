/*
 * Each invocation returns the activity's default ViewModel provider factory, read from the
 * activity at call time.
 */
package com.jalvolix.torob.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class MainActivityFactory2(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
