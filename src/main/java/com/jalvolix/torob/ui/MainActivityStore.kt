/*
 * Function object returning the activity's ViewModelStore whenever it is invoked.
 */
package com.jalvolix.torob.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class MainActivityStore(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
