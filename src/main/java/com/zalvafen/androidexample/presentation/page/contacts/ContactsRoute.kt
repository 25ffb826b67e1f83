package com.zalvafen.androidexample.presentation.page.contacts

import android.net.Uri

/**
 * 連絡先管理 route を保持する オブジェクト。
 *
 * 連絡先系画面は詳細、追加、編集、検索、組織、部署、空状態を扱う。
 */
internal object ContactsRoute {
    /** 詳細 route の contactId arguments name。 */
    const val CONTACT_ID_ARGUMENT = "contactId"

    /** 部署 route の departmentId arguments name。 */
    const val DEPARTMENT_ID_ARGUMENT = "departmentId"

    /** 編集 route の editContactId arguments name。 */
    const val EDIT_CONTACT_ID_ARGUMENT = "editContactId"

    /** 連絡先が空の状態の page。 */
    const val EMPTY = "contacts/empty"

    /** 連絡先の追加 page。 */
    const val ADD = "contacts/add"

    /** 連絡先の組織 page。 */
    const val ORGANIZATION = "contacts/organization"

    /** 連絡先の部署 page。 */
    const val DEPARTMENT = "contacts/organization/department/{$DEPARTMENT_ID_ARGUMENT}"

    /** 連絡先の検索 page。 */
    const val SEARCH = "contacts/search"

    /** 連絡先の詳細 page。 */
    const val DETAIL = "contacts/detail/{$CONTACT_ID_ARGUMENT}"

    /** 連絡先の編集 page。 */
    const val EDIT = "contacts/edit/{$EDIT_CONTACT_ID_ARGUMENT}"

    /** 詳細 route を生成する。 */
    fun detail(contactId: String): String = "contacts/detail/$contactId"

    /** 編集 route を生成する。 */
    fun edit(contactId: Long): String = "contacts/edit/$contactId"

    /** 部署 route を生成する。 */
    fun department(departmentId: String): String = "contacts/organization/department/${Uri.encode(departmentId)}"
}
