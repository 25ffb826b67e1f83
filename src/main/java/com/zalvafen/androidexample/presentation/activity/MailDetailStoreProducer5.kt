package com.zalvafen.androidexample.presentation.activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal class MailDetailStoreProducer5(
    private val `$this_viewModels`: ComponentActivity,
) : Lambda<ViewModelStore>(0),
    Function0<ViewModelStore> {
    /**
     * Returns the activity's own store, so view models are scoped to this activity.
     */
    override operator fun invoke(): ViewModelStore = `$this_viewModels`.viewModelStore
}
