/*
 * Builds an HTML block that lists remote attachments, with one bordered row per item that links to
 * the item's URL and shows a file-type icon, the name and a download icon. makeHTML wraps the rows
 * from makeRow in a div tagged with BLOCK_ID and BLOCK_ATTRIBUTE. Each row table carries
 * ROW_ATTRIBUTE plus filename, URL and size data attributes, so the block and each item stay
 * identifiable in the markup. Icons are looked up in AttachmentHtmlIcons.map by the key that
 * fileTypeIconKey returns. Text passes through escapeHTML and attribute values through
 * escapeHTMLAttribute.
 */
package com.zalvafen.androidexample.data.mailcore

object AttachmentHtmlGenerator {
    /**
     * These names are the markers written into every generated block and row, so changing one
     * changes how the output is tagged.
     */
    const val BLOCK_ID = "emailkit-remote-attachments"
    const val ROW_ATTRIBUTE = "data-emailkit-attachment"
    const val BLOCK_ATTRIBUTE = "data-emailkit-remote-attachments"
    const val FILENAME_ATTRIBUTE = "data-filename"
    const val URL_ATTRIBUTE = "data-url"
    const val SIZE_ATTRIBUTE = "data-size"

    data class AttachmentItem(
        val url: String,
        val size: String,
        val name: String,
    )

    fun makeHTML(items: List<AttachmentItem>): String {
        /**
         * An empty list yields an empty string, not an empty wrapper div.
         */
        if (items.isEmpty()) return ""

        val rows = items.joinToString("\n") { makeRow(it) }
        return """
        <div id="$BLOCK_ID" $BLOCK_ATTRIBUTE="1" style="margin-top:16px;font-family:-apple-system,BlinkMacSystemFont,'Segoe UI',Roboto,Helvetica,Arial,sans-serif;">
        $rows
        </div>
        """.trimIndent()
    }

    fun fileTypeIconKey(fileName: String): String {
        // The extension is the text after the last dot, lowercased: "Report.Final.PDF" gives "pdf"
        // and maps to "file_type_pdf", and "a.tar.gz" gives "gz". A name with no dot gives "",
        // which falls to the else key.
        val ext = fileName.substringAfterLast('.', "").lowercase()

        return when (ext) {
            "doc", "docx" -> "file_type_word"
            "xls", "xlsx", "xlsb", "xlsm" -> "file_type_excel"
            "ppt", "pptx" -> "file_type_ppt"
            "pdf" -> "file_type_pdf"
            "png", "jpg", "jpeg", "webp", "heic", "bmp", "gif" -> "file_type_pic"
            "aac", "mp3", "m4a", "flac", "wav" -> "file_type_audio"
            "mp4", "m4v", "mov", "avi", "mkv" -> "file_type_video"
            "zip", "rar", "7z", "tar", "gz" -> "file_type_zip"
            "txt", "rtf", "md" -> "file_type_txt"
            else -> "file_type_unkown"
        }
    }

    private fun makeRow(item: AttachmentItem): String {
        // The name is escaped twice: escapeHTML for the visible cell text, and escapeHTMLAttribute
        // for data-filename, which also converts single quotes.
        val safeName = escapeHTML(item.name)
        // The same escaped URL feeds both the href and the data-url attribute.
        val safeURL = escapeHTMLAttribute(item.url)
        val safeSize = escapeHTMLAttribute(item.size)
        val iconDataURI = iconDataURI(item.name)
        // A missing "download" entry leaves the img src empty rather than failing.
        val downloadDataURI = AttachmentHtmlIcons.map["download"].orEmpty()

        return """
        <table role="presentation" cellpadding="0" cellspacing="0" border="0" width="100%" style="border-collapse:collapse;margin:0 0 12px 0;" $ROW_ATTRIBUTE="1" $FILENAME_ATTRIBUTE="${escapeHTMLAttribute(item.name)}" $URL_ATTRIBUTE="$safeURL" $SIZE_ATTRIBUTE="$safeSize">
          <tr>
            <td style="border:1px solid #E5E7EB;border-radius:8px;background:#FFFFFF;">
              <a href="$safeURL" target="_blank" rel="noopener noreferrer" style="display:block;text-decoration:none;color:#1F2937;">
                <table role="presentation" cellpadding="0" cellspacing="0" border="0" width="100%" style="border-collapse:collapse;">
                  <tr>
                    <td width="24" valign="middle" style="padding:8px 0 8px 16px;width:24px;">
                      <img src="$iconDataURI" width="24" height="24" alt="" style="display:block;width:24px;height:24px;border:0;" />
                    </td>
                    <td valign="middle" style="padding:8px 12px;font-size:14px;line-height:21px;font-weight:500;color:#1F2937;word-break:break-all;">$safeName</td>
                    <td width="16" valign="middle" style="padding:8px 16px 8px 0;width:16px;">
                      <img src="$downloadDataURI" width="16" height="16" alt="" style="display:block;width:16px;height:16px;border:0;" />
                    </td>
                  </tr>
                </table>
              </a>
            </td>
          </tr>
        </table>
        """.trimIndent()
    }

    // Falls back to the generic icon when no icon exists for the file type.
    private fun iconDataURI(fileName: String): String {
        val key = fileTypeIconKey(fileName)
        // If even the fallback key is absent, the src becomes an empty string.
        return AttachmentHtmlIcons.map[key] ?: AttachmentHtmlIcons.map["file_type_unkown"].orEmpty()
    }

    private fun escapeHTML(text: String): String {
        // The ampersand must be replaced first, or the ampersands inside the entities added later
        // would be escaped again: "a<b & c" becomes "a&lt;b &amp; c", not "a&amp;lt;b".
        return text
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
    }

    private fun escapeHTMLAttribute(text: String): String {
        return escapeHTML(text).replace("'", "&#39;")
    }
}
