/*
 * Function object yielding ViewModel creation extras: the optional producer's result when
 * non-null, otherwise the activity's default extras.
 */
package com.jalvolix.torob.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class MainActivityCreationExtras(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity,
) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        // A missing producer and a producer returning null both fall through to the defaults.
        val extras = extrasProducer?.invoke()
        if (extras != null) {
            return extras
        }
        return activity.defaultViewModelCreationExtras
    }
}
