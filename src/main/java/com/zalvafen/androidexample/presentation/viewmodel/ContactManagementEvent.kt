/*
 * Success and failure outcomes for contact add, update, delete and load.
 */
package com.zalvafen.androidexample.presentation.viewmodel

enum class ContactManagementEvent {
    ADD_SUCCEEDED,
    ADD_FAILED,
    UPDATE_SUCCEEDED,
    UPDATE_FAILED,
    DELETE_SUCCEEDED,
    DELETE_FAILED,
    LOAD_FAILED
}
