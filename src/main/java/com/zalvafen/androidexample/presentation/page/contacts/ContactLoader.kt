/*
 * Wraps a contact load as a suspend function that takes a coroutine scope; the id is fixed at
 * construction, so every invocation loads that same contact.
 */
package com.zalvafen.androidexample.presentation.page.contacts

import com.zalvafen.androidexample.presentation.viewmodel.ContactManagementViewModel

import kotlinx.coroutines.CoroutineScope

/** 連絡先情報を読み込むコルーチン処理。 */
private class ContactLoader(
    private val contactManagementViewModel: ContactManagementViewModel,
    private val contactId: Long,
) : suspend (CoroutineScope) -> Unit {
    /** 連絡先情報の読み込みを開始する。 */
    override suspend fun invoke(scope: CoroutineScope) {
        contactManagementViewModel.loadContact(contactId)
    }
}
