/*
 * Three modes for answering a message: reply, reply to all, or forward.
 */
package com.zalvafen.androidexample.presentation.viewmodel

enum class MailReplyForwardMode {
    REPLY,
    REPLY_ALL,
    FORWARD,
    ;
}
