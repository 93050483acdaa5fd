/*
 * Function object returning the activity's default ViewModel provider factory, read from the
 * activity on each invocation.
 */
package com.jalvolix.torob.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class MainActivityFactory(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
