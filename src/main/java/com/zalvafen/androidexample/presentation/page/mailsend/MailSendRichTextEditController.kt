/*
 * Forwards editing commands to whichever MailSendRichTextEditText is attached, so callers can
 * drive the view without holding it; while nothing is attached each call does nothing or returns
 * null.
 */
package com.zalvafen.androidexample.presentation.page.mailsend

class MailSendRichTextEditorController {
    /**
     * Holds at most one view; a later attach replaces the earlier one.
     */
    private var editor: MailSendRichTextEditText? = null

    internal fun attach(editor: MailSendRichTextEditText) {
        this.editor = editor
    }

    fun captureSelection() {
        editor?.captureSelection()
    }

    fun insertImages(images: List<MailSendInlineImage>) {
        editor?.insertImages(images)
    }

    fun insertText(value: String) {
        editor?.insertText(value)
    }

    fun appendSignature(html: String) {
        editor?.appendSignature(html)
    }

    fun clear() {
        editor?.clearRichContent()
    }

    fun applyParagraphStyle(style: MailSendParagraphStyle) {
        editor?.applyParagraphStyle(style)
    }

    fun applyFontSize(sizeSp: Int) {
        editor?.applyFontSize(sizeSp)
    }

    fun applyFontColor(colorRes: Int) {
        editor?.applyFontColor(colorRes)
    }

    /**
     * Null means no view is attached, not that bold is off.
     */
    fun toggleFontBold(): Boolean? {
        return editor?.toggleFontBold()
    }

    fun createHtml(images: List<MailSendInlineImage>): String? {
        return editor?.createHtml(images)
    }

    internal fun detach(editor: MailSendRichTextEditText) {
        // Comparing first means that releasing a replaced view cannot drop the newer one.
        if (this.editor == editor) {
            this.editor = null
        }
    }
}
