/*
 * Turns an OkHttp request into a single-line curl command, using a body snapshot taken earlier as
 * the payload.
 */
package com.zalvafen.androidexample.data.network

import okhttp3.Request

object CurlCommandBuilder {
    private const val FILE_BODY_PLACEHOLDER = "@<replace-with-local-file>"
    private const val HEADER_CONTENT_TYPE = "Content-Type"

    fun build(request: Request, bodySnapshot: HttpBodyLogSnapshot): String {
        val parts = mutableListOf(
            "curl",
            "-X", shellQuote(request.method),
            shellQuote(request.url.toString())
        )

        val headersBuilder = request.headers.newBuilder()
        val contentType = request.body?.contentType()?.toString()
        // The body's media type is stored on the body, not in request.headers. It is added as a
        // header only when no explicit Content-Type exists, so it is never duplicated.
        if (contentType != null && request.header(HEADER_CONTENT_TYPE) == null) {
            headersBuilder.add(HEADER_CONTENT_TYPE, contentType)
        }
        val headers = headersBuilder.build()

        headers.forEach { (name, value) ->
            parts += "-H"
            parts += shellQuote("$name: $value")
        }

        if (request.body != null) {
            parts += "--data-binary"
            // A snapshot without text, such as a binary or omitted body, gets the placeholder so
            // the user can point curl at a local file.
            parts += shellQuote(bodySnapshot.text ?: FILE_BODY_PLACEHOLDER)
        }

        return parts.joinToString(" ")
    }

    private fun shellQuote(value: String): String {
        // Wraps the value in single quotes and replaces each embedded quote with close,
        // double-quoted quote, reopen. For example, it's becomes 'it'"'"'s'.
        return "'" + value.replace("'", "'\"'\"'") + "'"
    }
}
