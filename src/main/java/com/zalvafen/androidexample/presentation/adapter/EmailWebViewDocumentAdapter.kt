/*
 * Turns a possibly null or fragmentary email HTML body into a full document for a WebView.
 * createDocument first normalizes the input into an html/body shell, then scans it for the widest
 * plausible fixed layout width, and finally strips the message's own charset, content-type,
 * viewport and XML encoding declarations and injects its own head content. The detected width is
 * returned alongside the HTML in WebViewMailDocument.
 */
package com.zalvafen.androidexample.presentation.adapter

object EmailWebViewDocumentAdapter {

    /**
     * Width is detected before head injection, so the injected viewport's own width=N can never be
     * picked up as a candidate.
     */
    fun createDocument(html: String?): WebViewMailDocument {
        val baseDocument = ensureHtmlDocument(html)
        val fixedLayoutWidth = detectLayoutWidth(baseDocument)
        return WebViewMailDocument(
            documentHtml = injectDocumentHead(baseDocument, fixedLayoutWidth),
            fixedLayoutWidth = fixedLayoutWidth,
        )
    }

    private fun ensureHtmlDocument(html: String?): String {
        // Null, empty or whitespace-only input becomes a fixed placeholder paragraph instead of a
        // blank page.
        if (html.isNullOrBlank()) {
            return EMPTY_HTML
        }

        // The trimmed copy is used only for the tag check; input that already has an html or body
        // tag is returned as given, including surrounding whitespace.
        val trimmed = html.trim()
        if (trimmed.contains("<html", ignoreCase = true) ||
            trimmed.contains("<body", ignoreCase = true)
        ) {
            return html
        }

        // Bare fragments get wrapped so that injectDocumentHead later takes its html-tag branch
        // for them.
        return "<html><body>$html</body></html>"
    }

    private fun injectDocumentHead(html: String, fixedLayoutWidth: Int): String {
        // Removing the message's own declarations first leaves the injected UTF-8 charset and
        // viewport as the only ones, so they do not compete with conflicting tags.
        val sanitized = html
            .replace(charsetMetaPattern, "")
            .replace(contentTypeMetaPattern, "")
            .replace(viewportMetaPattern, "")
            .replace(xmlEncodingPattern, "")
        // With a detected width such as 600 the page is laid out 600 wide and the user can zoom up
        // to 5x; with 0 it follows the device width.
        val viewportMeta = if (fixedLayoutWidth > 0) {
            """<meta name="viewport" content="width=$fixedLayoutWidth, maximum-scale=5.0, user-scalable=yes">"""
        } else {
            """<meta name="viewport" content="width=device-width, initial-scale=1.0, maximum-scale=5.0, user-scalable=yes">"""
        }
        val headInjection = buildString {
            append("""<meta charset="UTF-8">""")
            append(viewportMeta)
            append(documentStyle)
        }

        // The insertion point is tried in order: before an existing closing head tag, after an
        // opening head tag (keeping its attributes), in a new head after the html tag, or a
        // freshly built document around everything.
        return when {
            sanitized.contains("</head>", ignoreCase = true) -> {
                Regex("(?is)</head>").replaceFirst(sanitized, "$headInjection</head>")
            }

            sanitized.contains("<head", ignoreCase = true) -> {
                Regex("(?is)<head([^>]*)>").replaceFirst(sanitized, "<head$1>$headInjection")
            }

            sanitized.contains("<html", ignoreCase = true) -> {
                Regex("(?is)<html([^>]*)>").replaceFirst(sanitized, "<html$1><head>$headInjection</head>")
            }

            else -> "<html><head>$headInjection</head><body>$sanitized</body></html>"
        }
    }

    /**
     * Returns the largest width from 320 to 1600 found in width attributes or CSS pixel widths, or
     * 0 when none qualifies.
     */
    fun detectLayoutWidth(html: String?): Int {
        if (html.isNullOrBlank()) {
            return 0
        }

        // Each match fills only one of the two groups, so the first non-empty one is taken; for
        // width="100", width: 640px and width='1200' the values 100, 640 and 1200 filter to 640
        // and 1200, giving 1200.
        return fixedWidthPattern.findAll(html)
            .mapNotNull { match ->
                match.groupValues
                    .drop(1)
                    .firstOrNull { it.isNotEmpty() }
                    ?.toIntOrNull()
            }
            .filter { it in MIN_FIXED_LAYOUT_WIDTH..MAX_FIXED_LAYOUT_WIDTH }
            .maxOrNull()
            ?: 0
    }

    private const val MIN_FIXED_LAYOUT_WIDTH = 320
    private const val MAX_FIXED_LAYOUT_WIDTH = 1600
    private const val EMPTY_HTML = "<html><body><p>（无正文）</p></body></html>"
    private val charsetMetaPattern = Regex("(?is)<meta[^>]*charset\\s*=\\s*['\"]?[^'\"\\s>]+['\"]?[^>]*>")
    private val contentTypeMetaPattern =
        Regex("(?is)<meta[^>]*http-equiv\\s*=\\s*['\"]?content-type['\"]?[^>]*>")
    private val viewportMetaPattern =
        Regex("(?is)<meta[^>]*name\\s*=\\s*['\"]?viewport['\"]?[^>]*>")
    private val xmlEncodingPattern =
        Regex("(?is)<\\?xml[^>]*encoding\\s*=\\s*['\"]?[^'\"\\s>]+['\"]?[^>]*\\?>")
    private val fixedWidthPattern = Regex("(?i)(?:width\\s*=\\s*[\\\"']?(\\d+)|width\\s*:\\s*(\\d+)px)")

    /**
     * Zeroes page margins and forces auto heights so scaled images and videos keep their aspect
     * ratio.
     */
    private val documentStyle = """
        <style>
          html, body { margin: 0; padding: 0; }
          img, video { height: auto !important; }
          body { -webkit-text-size-adjust: 100%; }
        </style>
    """.trimIndent()
}
