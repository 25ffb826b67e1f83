/*
 * Builds a read-receipt body from one Content in two forms: an HTML block with inline styles, and
 * plain text. makeHTML escapes every field before placing it in the markup. makePlainText uses the
 * raw strings and joins them with CRLF. Both forms keep the same order: headline, subject,
 * recipient, sent time, disclaimer.
 */
package com.zalvafen.androidexample.data.mailcore

object MDNReadReceiptHtmlGenerator {
    /**
     * Written with the value "1" on the outer div of every block that makeHTML returns.
     */
    const val BLOCK_ATTRIBUTE = "data-emailkit-mdn-receipt"

    data class Content(
        val headline: String,
        val subjectLabel: String,
        val subject: String,
        val recipientLabel: String,
        val recipient: String,
        val sentLabel: String,
        val sent: String,
        val disclaimer: String
    )

    /**
     * All eight fields are escaped before interpolation, labels included, so a subject like "a<b"
     * shows as literal text and not as a tag.
     */
    fun makeHTML(content: Content): String {
        val headline = content.headline.escapedHTML()
        val subjectLabel = content.subjectLabel.escapedHTML()
        val subject = content.subject.escapedHTML()
        val recipientLabel = content.recipientLabel.escapedHTML()
        val recipient = content.recipient.escapedHTML()
        val sentLabel = content.sentLabel.escapedHTML()
        val sent = content.sent.escapedHTML()
        val disclaimer = content.disclaimer.escapedHTML()

        /**
         * trimIndent removes the shared leading indentation and drops the blank first and last
         * lines of the raw string.
         */
        return """
        <div $BLOCK_ATTRIBUTE="1" style="padding:16px;background:#F8F9FA;font-family:-apple-system,BlinkMacSystemFont,'Segoe UI',Roboto,'PingFang SC','Helvetica Neue',Helvetica,Arial,sans-serif;color:#1F2937;">
          <p style="margin:0 0 16px 0;font-size:15px;line-height:24px;font-weight:700;color:#1F2937;">$headline</p>
          <div style="border-left:2px solid #CAD5E2;padding-left:16px;margin:0;">
            <p style="margin:0;font-size:15px;line-height:24px;font-weight:700;color:#1F2937;word-break:break-word;">$subjectLabel <span style="font-weight:500;color:#6B7280;">$subject</span></p>
            <p style="margin:0;font-size:15px;line-height:24px;font-weight:700;color:#1F2937;word-break:break-word;">$recipientLabel <span style="font-weight:500;color:#6B7280;">$recipient</span></p>
            <p style="margin:0;font-size:15px;line-height:24px;font-weight:700;color:#1F2937;word-break:break-word;">$sentLabel <span style="font-weight:500;color:#6B7280;">$sent</span></p>
          </div>
          <p style="margin:24px 0 0 0;font-size:15px;line-height:24px;font-weight:400;color:#6B7280;">$disclaimer</p>
        </div>
        """.trimIndent()
    }

    /**
     * No escaping here. The empty entries become blank lines, giving headline, blank line, three
     * label-value lines, blank line, disclaimer, with no trailing CRLF.
     */
    fun makePlainText(content: Content): String {
        return listOf(
            content.headline,
            "",
            "${content.subjectLabel} ${content.subject}",
            "${content.recipientLabel} ${content.recipient}",
            "${content.sentLabel} ${content.sent}",
            "",
            content.disclaimer
        ).joinToString("\r\n")
    }

    /**
     * Ampersand must be replaced first; otherwise the entities added later would be escaped again,
     * e.g. "<" becoming "&amp;lt;".
     */
    private fun String.escapedHTML(): String {
        // Quotes are replaced as well, so a value could also sit inside a quoted attribute without
        // ending it; for example "Tom & 'Jo'" becomes "Tom &amp; &#39;Jo&#39;".
        return replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")
    }
}
