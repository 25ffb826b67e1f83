/*
 * Three categories an attachment can fall into: image, video or any other file.
 */
package com.zalvafen.androidexample.presentation.page.mailsend

enum class AttachmentKind { IMAGE, VIDEO, FILE }
