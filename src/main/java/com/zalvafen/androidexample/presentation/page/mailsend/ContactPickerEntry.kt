/*
 * Gives departments and people one shape for a contact picker. Each variant takes its name and
 * email from the value it wraps, so list code can read name, email and avatar color without
 * checking which kind it holds.
 */
package com.zalvafen.androidexample.presentation.page.mailsend

import androidx.annotation.ColorRes
import com.zalvafen.androidexample.R

sealed interface ContactPickerEntry {
    val name: String
    val email: String
    @get:ColorRes
    val avatarColorRes: Int

    data class Department(val department: MailSendDepartment) : ContactPickerEntry {
        override val name: String = department.name
        override val email: String = department.email
        /**
         * Every department entry uses this one fixed avatar color, instead of a color taken from
         * its data.
         */
        override val avatarColorRes: Int = R.color.c_3b82f6
    }

    data class Person(val contact: MailSendContact) : ContactPickerEntry {
        override val name: String = contact.name
        override val email: String = contact.email
        override val avatarColorRes: Int = contact.avatarColorRes
    }
}
