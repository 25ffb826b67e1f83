package com.zalvafen.androidexample.presentation.activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal class MailDetailStoreProducer2(
    private val `$this_viewModels`: ComponentActivity,
) : Lambda<ViewModelStore>(0),
    Function0<ViewModelStore> {
    /**
     * Reads viewModelStore on each call; the activity's store keeps view models across
     * configuration changes.
     */
    override operator fun invoke(): ViewModelStore = `$this_viewModels`.viewModelStore
}
