/*
 * Where a signature applies: new mail, or replies and forwards.
 */
package com.zalvafen.androidexample.presentation.page

enum class EmailSignatureTarget {
    NewMail,
    ReplyForward,
}
