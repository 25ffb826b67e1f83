package com.zalvafen.androidexample.presentation.activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal class MailDetailExtrasProducer6(
    private val `$extrasProducer`: Function0<CreationExtras?>?,
    private val `$this_viewModels`: ComponentActivity,
) : Lambda<CreationExtras>(0),
    Function0<CreationExtras> {
    /**
     * A null producer or a null extras result both fall back to defaultViewModelCreationExtras;
     * non-null extras from the producer win.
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
