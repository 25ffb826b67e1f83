/*
 * Base view model exposing read-only loading and error LiveData backed by private mutable holders.
 */
package com.zalvafen.androidexample.presentation.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

abstract class BaseViewModel : ViewModel() {
    private val mutableLoading = MutableLiveData(false)
    private val mutableErrorMessage = MutableLiveData<String?>(null)

    val isLoading: LiveData<Boolean> = mutableLoading
    val errorMessage: LiveData<String?> = mutableErrorMessage

    /**
     * postValue may be called from background threads; rapid calls can collapse to the last value.
     */
    protected fun setLoading(loading: Boolean) {
        mutableLoading.postValue(loading)
    }

    protected fun postError(message: String) {
        mutableErrorMessage.postValue(message)
    }

    /**
     * Sets the value directly, so it must be called on the main thread; an earlier pending
     * postError can still arrive afterwards.
     */
    fun clearError() {
        mutableErrorMessage.value = null
    }
}
