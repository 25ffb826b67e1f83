/*
 * Orders attachments by where each inline token first appears in the mail body, so earlier tokens
 * sort first.
 */
package com.zalvafen.androidexample.presentation.viewmodel

internal class InlineTokenIndexComparator(
    private val input: MailSendInput
) : Comparator<MailSendAttachment> {
    override fun compare(a: MailSendAttachment, b: MailSendAttachment): Int {
        // A null token becomes "" and gives index 0; a token missing from the body gives -1 and
        // sorts first.
        val left = input.body.indexOf(a.inlineToken.orEmpty())
        val right = input.body.indexOf(b.inlineToken.orEmpty())
        return left.compareTo(right)
    }
}
