/*
 * Holds contact-editing state in one StateFlow and runs directory gateway calls in viewModelScope.
 * Loading a contact fills editingContact, while add, update and delete all go through
 * executeMutation, which guards on isSubmitting and turns each ApiResult into an event. An event
 * stays in state until consumeEvent clears it, and each new request first clears any pending
 * event. Non-positive ids fail at once with a failure event and no gateway call.
 */
package com.zalvafen.androidexample.presentation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalvafen.androidexample.data.business.BusinessComponent
import com.zalvafen.androidexample.data.business.directory.WMailAddContactRequest
import com.zalvafen.androidexample.data.business.directory.WMailDirectoryGateway
import com.zalvafen.androidexample.data.business.directory.WMailUpdateContactRequest
import com.zalvafen.androidexample.data.network.ApiResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ContactManagementViewModel(
    private val directoryGateway: WMailDirectoryGateway = BusinessComponent.directoryRepository
) : ViewModel() {
    private val mutableUiState = MutableStateFlow(ContactManagementUiState())
    val uiState: StateFlow<ContactManagementUiState> = mutableUiState.asStateFlow()

    fun loadContact(contactId: Long) {
        if (contactId <= 0L) {
            publishEvent(ContactManagementEvent.LOAD_FAILED)
            return
        }
        val current = mutableUiState.value
        // Skips the request while a load is running or when that id is already shown; for example,
        // loading 7 again after 7 loaded successfully does nothing.
        if (current.isLoadingContact || current.editingContact?.id == contactId) {
            return
        }
        // Clearing editingContact here means a failed load leaves no stale contact from an earlier
        // id on screen.
        mutableUiState.value = current.copy(
            isLoadingContact = true,
            event = null,
            editingContact = null
        )
        viewModelScope.launch {
            // The next state is copied from the value current when the call returns, not from the
            // snapshot taken above, so changes made meanwhile (a consumed event, a submitting
            // flag) are kept.
            val nextState = when (val result = directoryGateway.getContact(contactId)) {
                is ApiResult.Success -> mutableUiState.value.copy(
                    isLoadingContact = false,
                    editingContact = result.data
                )

                is ApiResult.Failure -> mutableUiState.value.copy(
                    isLoadingContact = false,
                    event = ContactManagementEvent.LOAD_FAILED
                )
            }
            mutableUiState.value = nextState
        }
    }

    fun addContact(name: String, email: String, remark: String) {
        executeMutation(
            ContactManagementEvent.ADD_SUCCEEDED,
            ContactManagementEvent.ADD_FAILED
        ) {
            // Fields are trimmed and a remark that is empty after trimming is sent as null; for
            // example, "  " becomes null.
            directoryGateway.addContact(
                WMailAddContactRequest(
                    name = name.trim(),
                    email = email.trim(),
                    remark = remark.trim().takeIf { it.isNotEmpty() }
                )
            )
        }
    }

    fun updateContact(contactId: Long, name: String, email: String, remark: String) {
        if (contactId <= 0L) {
            publishEvent(ContactManagementEvent.UPDATE_FAILED)
            return
        }
        executeMutation(
            ContactManagementEvent.UPDATE_SUCCEEDED,
            ContactManagementEvent.UPDATE_FAILED
        ) {
            directoryGateway.updateContact(
                WMailUpdateContactRequest(
                    id = contactId,
                    name = name.trim(),
                    email = email.trim(),
                    remark = remark.trim().takeIf { it.isNotEmpty() }
                )
            )
        }
    }

    fun deleteContact(contactId: Long) {
        if (contactId <= 0L) {
            publishEvent(ContactManagementEvent.DELETE_FAILED)
            return
        }
        executeMutation(
            ContactManagementEvent.DELETE_SUCCEEDED,
            ContactManagementEvent.DELETE_FAILED
        ) {
            directoryGateway.deleteContact(contactId)
        }
    }

    /**
     * Clearing the event keeps the same event from being read again when the state is collected
     * later.
     */
    fun consumeEvent() {
        mutableUiState.value = mutableUiState.value.copy(event = null)
    }

    /**
     * Only one mutation runs at a time: a call made while isSubmitting is true is dropped, not
     * queued. On success, editingContact is also cleared.
     */
    private fun executeMutation(
        successEvent: ContactManagementEvent,
        failureEvent: ContactManagementEvent,
        operation: suspend () -> ApiResult<Unit>
    ) {
        if (mutableUiState.value.isSubmitting) {
            return
        }
        mutableUiState.value = mutableUiState.value.copy(isSubmitting = true, event = null)
        viewModelScope.launch {
            val nextState = when (operation()) {
                is ApiResult.Success -> mutableUiState.value.copy(
                    isSubmitting = false,
                    event = successEvent,
                    editingContact = null
                )

                is ApiResult.Failure -> mutableUiState.value.copy(
                    isSubmitting = false,
                    event = failureEvent
                )
            }
            mutableUiState.value = nextState
        }
    }

    /**
     * Sets only the event and leaves the loading and submitting flags alone, for input rejected
     * before any call is made.
     */
    private fun publishEvent(event: ContactManagementEvent) {
        mutableUiState.value = mutableUiState.value.copy(event = event)
    }
}
