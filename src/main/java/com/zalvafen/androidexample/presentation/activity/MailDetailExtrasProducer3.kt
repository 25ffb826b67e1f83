package com.zalvafen.androidexample.presentation.activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal class MailDetailExtrasProducer3(
    private val `$extrasProducer`: Function0<CreationExtras?>?,
    private val `$this_viewModels`: ComponentActivity,
) : Lambda<CreationExtras>(0),
    Function0<CreationExtras> {
    /**
     * Uses the caller's extras when a producer is given and returns non-null. Otherwise, including
     * a null result, it falls back to the activity defaults.
     */
    override operator fun invoke(): CreationExtras {
        val extrasProducer = `$extrasProducer`
        if (extrasProducer != null) {
            val extras = extrasProducer()
            if (extras != null) {
                return extras
            }
        }
        return `$this_viewModels`.defaultViewModelCreationExtras
    }
}
