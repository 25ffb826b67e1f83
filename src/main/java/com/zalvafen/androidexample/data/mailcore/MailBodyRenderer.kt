package com.zalvafen.androidexample.data.mailcore

import android.util.Base64
import com.zalvafen.AbstractPart
import com.zalvafen.Attachment
import com.zalvafen.MessageHeader
import com.zalvafen.MessageParser
import org.json.JSONArray
import java.net.URLDecoder

/**
 * Turns parsed mail into the HTML, plain text, previews and attachment lists the screens and the
 * cache use. Remote attachments are the file-service links that sent mail carries in the
 * X-WMail-Attachments header and in the [AttachmentHtmlGenerator] block of its HTML.
 */
object MailBodyRenderer {
    private const val PREVIEW_LENGTH = 200
    private const val REMOTE_ATTACHMENTS_HEADER = "X-WMail-Attachments"
    private const val BASE64_PREFIX = "b64:"
    private const val DEFAULT_MIME_TYPE = "application/octet-stream"

    private val REMOTE_BLOCK = Regex(
        "(?is)<div\\b[^>]*\\b${AttachmentHtmlGenerator.BLOCK_ATTRIBUTE}=\"1\"[^>]*>.*?</div>"
    )
    private val REMOTE_ROW = Regex("(?is)<table\\b[^>]*\\b${AttachmentHtmlGenerator.ROW_ATTRIBUTE}=\"1\"[^>]*>")
    private val FILE_ID = Regex("[?&]fileId=([^&#]*)")
    private val MEDIA_TAG = Regex("(?is)<(img|video|audio|object|iframe|svg)\\b")

    /**
     * Raw MIME or transport headers at the very start: what a body shows when a message was not
     * parsed.
     */
    private val MIME_HEADER_START = Regex(
        "(?i)^(--\\S+\\s+)?(content-type|content-transfer-encoding|content-disposition|mime-version|" +
            "received|return-path|message-id|dkim-signature|delivered-to)\\s*:"
    )
    private val SUMMARY_HEADER_LINE = Regex("(?i)(from|to|cc|bcc|subject|date|sent|reply-to)\\s*:.*")

    fun renderHtmlBody(parser: MessageParser?): String? = parser?.htmlBodyRendering()

    fun renderPlainTextBody(parser: MessageParser?): String = parser?.plainTextBodyRendering().orEmpty()

    /**
     * Built from the HTML body, so plain and HTML mail read alike and the remote attachment block
     * is left out.
     */
    fun renderPreviewText(parser: MessageParser?): String =
        renderPreviewTextFromHtml(renderHtmlBody(parser).orEmpty())

    /**
     * Visible text on one line, whitespace collapsed, at most [PREVIEW_LENGTH] characters.
     */
    fun renderPreviewTextFromHtml(html: String): String =
        htmlToText(removeRemoteAttachmentHtml(html)).replace(Regex("\\s+"), " ").trim().take(PREVIEW_LENGTH)

    /**
     * Every "cid:" reference to a part with that Content-ID becomes a data URI of the part.
     */
    fun replaceInlineResources(parser: MessageParser?, html: String?): String? {
        if (parser == null || html.isNullOrEmpty()) return html
        return parser.mainPart().walk(intoMessages = true)
            .filter { it.contentID() != null && it.data() != null }
            .fold(html) { current, part ->
                val dataUri = "data:${part.mimeType()};base64," + Base64.encodeToString(part.data(), Base64.NO_WRAP)
                current.replace(
                    Regex("cid:" + Regex.escape(part.contentID()), RegexOption.IGNORE_CASE),
                    Regex.escapeReplacement(dataUri)
                )
            }
    }

    /**
     * MIME attachments: parts marked as attachments, named parts that are not inline resources,
     * and attached messages (whose own parts are not listed).
     */
    fun extractAttachmentMetadata(part: AbstractPart?): List<MailAttachmentMetadata> {
        if (part == null) return emptyList()
        return part.walk(intoMessages = false).filter { current ->
            current.mimeType() == "message/rfc822" || (current.parts().isEmpty() &&
                (current.disposition() == "attachment" || (current.filename() != null && current.contentID() == null)))
        }.map { current ->
            MailAttachmentMetadata(
                fileName = current.filename()
                    ?: if (current.mimeType() == "message/rfc822") "message.eml" else "attachment",
                partId = current.partID(),
                encoding = current.encoding(),
                mimeType = current.mimeType(),
                decodedSize = current.size()
            )
        }.toList()
    }

    /**
     * Reads the JSON list of the X-WMail-Attachments header ("b64:" marks a base64 value);
     * remoteUrl is the file id.
     */
    fun extractRemoteAttachmentMetadata(header: MessageHeader?): List<MailAttachmentMetadata> {
        val value = header?.extraHeaderValueForName(REMOTE_ATTACHMENTS_HEADER)?.trim().orEmpty()
        if (value.isEmpty()) return emptyList()
        return runCatching {
            val json = if (value.startsWith(BASE64_PREFIX)) {
                String(Base64.decode(value.removePrefix(BASE64_PREFIX), Base64.DEFAULT), Charsets.UTF_8)
            } else {
                value
            }
            val items = JSONArray(json)
            (0 until items.length()).mapNotNull { index ->
                items.optJSONObject(index)?.let { item ->
                    remoteMetadata(index, item.optString("name"), item.optString("url"), item.optLong("size"))
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Reads the rows of the remote attachment block; the file id is taken from each row's
     * download URL.
     */
    fun extractRemoteAttachmentMetadata(html: String?): List<MailAttachmentMetadata> {
        if (html.isNullOrEmpty()) return emptyList()
        return REMOTE_ROW.findAll(html).mapIndexed { index, row ->
            val url = row.attribute(AttachmentHtmlGenerator.URL_ATTRIBUTE)
            val fileId = FILE_ID.find(url)?.let {
                runCatching { URLDecoder.decode(it.groupValues[1], "UTF-8") }.getOrDefault(it.groupValues[1])
            } ?: url
            remoteMetadata(
                index,
                row.attribute(AttachmentHtmlGenerator.FILENAME_ATTRIBUTE),
                fileId,
                row.attribute(AttachmentHtmlGenerator.SIZE_ATTRIBUTE).toLongOrNull() ?: 0L
            )
        }.filter { it.remoteUrl.orEmpty().isNotBlank() }.toList()
    }

    fun extractRemoteAttachmentNames(header: MessageHeader?): List<String> =
        extractRemoteAttachmentMetadata(header).map { it.fileName }

    /**
     * True when either body shows text that is not leaked header text, or the HTML holds media.
     * The remote attachment block alone does not count.
     */
    fun hasVisibleBody(htmlBody: String?, plainTextBody: String?): Boolean {
        val text = plainTextBody.orEmpty().trim()
        if (text.isNotEmpty() && !isMailHeaderArtifact(text)) return true
        val html = removeRemoteAttachmentHtml(htmlBody)
        val htmlText = htmlToText(html)
        return (htmlText.isNotEmpty() && !isMailHeaderArtifact(htmlText)) || MEDIA_TAG.containsMatchIn(html)
    }

    /**
     * The plain text, or the HTML's text when it is blank, without a leading block of leaked
     * header lines (raw MIME headers, or summary lines such as the given header's Subject line).
     */
    fun sanitizePlainTextBody(plainTextBody: String?, htmlBody: String?, header: MessageHeader? = null): String {
        val text = plainTextBody.orEmpty().replace("\r\n", "\n").trim()
            .ifBlank { htmlToText(removeRemoteAttachmentHtml(htmlBody)) }
        val firstBlock = text.substringBefore("\n\n")
        val subjectLine = header?.subject()?.takeIf { it.isNotBlank() }?.let { "Subject: $it" }
        val leaked = isMailHeaderArtifact(firstBlock) ||
            (subjectLine != null && firstBlock.lines().any { it.trim().equals(subjectLine, ignoreCase = true) } &&
                firstBlock.lines().all { it.isBlank() || SUMMARY_HEADER_LINE.matches(it.trim()) })
        return if (leaked) text.substringAfter("\n\n", "").trim() else text
    }

    fun removeRemoteAttachmentHtml(html: String?): String = html.orEmpty().replace(REMOTE_BLOCK, "")

    /**
     * True for text that starts with raw MIME or transport headers, or that is made only of two or
     * more summary header lines (From:, To:, Subject: ...).
     */
    fun isMailHeaderArtifact(text: String): Boolean {
        val trimmed = text.trim()
        if (MIME_HEADER_START.containsMatchIn(trimmed)) return true
        val lines = trimmed.lines().filter { it.isNotBlank() }
        return lines.size >= 2 && lines.all { SUMMARY_HEADER_LINE.matches(it.trim()) }
    }

    private fun remoteMetadata(index: Int, name: String, fileId: String, size: Long) = MailAttachmentMetadata(
        fileName = name,
        partId = "remote_$index",
        encoding = 0,
        mimeType = Attachment.mimeTypeForFilename(name) ?: DEFAULT_MIME_TYPE,
        decodedSize = size,
        remoteUrl = fileId
    )

    /**
     * This part and every part below it; message/rfc822 parts are entered only when asked.
     */
    private fun AbstractPart.walk(intoMessages: Boolean): Sequence<AbstractPart> =
        sequenceOf(this) + if (!intoMessages && mimeType() == "message/rfc822") {
            emptySequence()
        } else {
            parts().asSequence().flatMap { it.walk(intoMessages) }
        }

    private fun MatchResult.attribute(name: String): String =
        Regex("\\b$name=\"([^\"]*)\"").find(value)?.groupValues?.get(1)?.let(::decodeEntities).orEmpty()

    private fun htmlToText(html: String): String = html
        .replace(Regex("(?is)<(head|script|style)[^>]*>.*?</\\1>"), "")
        .replace(Regex("(?i)<br\\s*/?>|</(p|div|tr|li|h\\d)>"), "\n")
        .replace(Regex("(?s)<[^>]+>"), "")
        .let(::decodeEntities)
        .replace(Regex("[ \\t\\x0B\\f\\r\\u00A0]+"), " ")
        .replace(Regex(" *\n *"), "\n")
        .replace(Regex("\n{3,}"), "\n\n")
        .trim()

    private fun decodeEntities(text: String): String = text
        .replace(Regex("&#(x[0-9a-fA-F]+|\\d+);")) { match ->
            val number = match.groupValues[1]
            val code = if (number.startsWith("x")) number.drop(1).toIntOrNull(16) else number.toIntOrNull()
            code?.takeIf { Character.isValidCodePoint(it) }?.let { String(Character.toChars(it)) } ?: match.value
        }
        .replace("&nbsp;", " ")
        .replace("&lt;", "<")
        .replace("&gt;", ">")
        .replace("&quot;", "\"")
        .replace("&amp;", "&")
}
