/*
 * Captures request and response bodies as log snapshots without using up the real exchange. Text
 * is kept only for textual media types up to MAX_BODY_BYTES. Every other case gets a bracketed
 * summary with the reason, media type and length. Request bodies are written into an in-memory
 * buffer through a size-limited sink. Response bodies are copied with peekBody, which leaves the
 * original stream for the caller. A read failure becomes a summary instead of an exception.
 */
package com.zalvafen.androidexample.data.network

import java.util.Locale
import kotlin.text.Charsets
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.Response
import okio.Buffer
import okio.ForwardingSink
import okio.buffer

object HttpBodyLogReader {
    const val MAX_BODY_BYTES = 256 * 1024

    private const val BODY_ABSENT = "[no body]"
    private val TEXTUAL_SUBTYPE_MARKERS = setOf(
        "json",
        "xml",
        "html",
        "javascript",
        "x-www-form-urlencoded",
        "graphql",
        "yaml",
        "csv",
        "plain"
    )

    fun readRequestBody(body: RequestBody?): HttpBodyLogSnapshot {
        if (body == null) {
            return HttpBodyLogSnapshot(text = null, summary = BODY_ABSENT)
        }

        val contentType = body.contentType()
        // If contentLength throws, it is treated as unknown (-1), and the unknown-length branch
        // below then omits the body.
        val contentLength = runCatching { body.contentLength() }.getOrDefault(-1L)
        // The checks run in order, so duplex and one-shot bodies are rejected before anything
        // else. Writing them here would consume the only copy the real call can send.
        val omittedReason = when {
            body.isDuplex() -> "duplex body omitted"
            body.isOneShot() -> "one-shot body omitted"
            contentType == null || !isTextual(contentType) -> "binary or file body omitted"
            contentLength < 0L -> "unknown-length body omitted"
            contentLength > MAX_BODY_BYTES -> "body larger than $MAX_BODY_BYTES bytes omitted"
            else -> null
        }

        if (omittedReason != null) {
            return omittedSnapshot(omittedReason, contentType, contentLength)
        }

        return runCatching {
            val buffer = Buffer()
            val limitedSink = object : ForwardingSink(buffer) {
                private var writtenByteCount = 0L

                override fun write(source: Buffer, byteCount: Long) {
                    // Catches a body that writes more than it declared. The exception is caught
                    // below and becomes a "body read failed" summary.
                    if (writtenByteCount + byteCount > MAX_BODY_BYTES) {
                        throw IllegalStateException("HTTP body exceeded logging limit")
                    }
                    writtenByteCount += byteCount
                    super.write(source, byteCount)
                }
            }.buffer()

            body.writeTo(limitedSink)
            // Flushing moves the buffered sink's pending bytes into buffer before it is decoded.
            limitedSink.flush()

            HttpBodyLogSnapshot(
                text = buffer.readString(contentType?.charset(Charsets.UTF_8) ?: Charsets.UTF_8),
                summary = "text body, $contentLength bytes"
            )
        }.getOrElse {
            omittedSnapshot("body read failed: ${it.javaClass.simpleName}", contentType, contentLength)
        }
    }

    fun readResponseBody(response: Response): HttpBodyLogSnapshot {
        val responseBody = response.body
            ?: return HttpBodyLogSnapshot(text = null, summary = BODY_ABSENT)
        val contentType = responseBody.contentType()
        // The length can be -1 here. Unlike for requests, that does not omit the body, because the
        // peek below bounds the read anyway.
        val contentLength = responseBody.contentLength()

        if (contentType == null || !isTextual(contentType)) {
            return omittedSnapshot("binary or file body omitted", contentType, contentLength)
        }
        if (contentLength > MAX_BODY_BYTES) {
            return omittedSnapshot("body larger than $MAX_BODY_BYTES bytes omitted", contentType, contentLength)
        }

        return runCatching {
            // Peeking one byte past the limit shows whether the body is longer. For example, if
            // 262145 bytes come back, isTruncated is true and only the first 262144 bytes are
            // decoded.
            val peekedBody = response.peekBody(MAX_BODY_BYTES + 1L)
            val bytes = peekedBody.bytes()
            val isTruncated = bytes.size > MAX_BODY_BYTES
            val logicalBytes = if (isTruncated) bytes.copyOf(MAX_BODY_BYTES) else bytes
            HttpBodyLogSnapshot(
                text = String(logicalBytes, contentType.charset(Charsets.UTF_8) ?: Charsets.UTF_8),
                summary = if (isTruncated) {
                    "text body truncated"
                } else {
                    "text body, ${bytes.size} bytes"
                }
            )
        }.getOrElse {
            omittedSnapshot(
                reason = "response peek failed: ${it.javaClass.simpleName}",
                contentType = contentType,
                contentLength = contentLength
            )
        }
    }

    /**
     * With no media type, a summary reads like [duplex body omitted; contentType=unknown;
     * contentLength=-1].
     */
    private fun omittedSnapshot(
        reason: String,
        contentType: MediaType?,
        contentLength: Long
    ): HttpBodyLogSnapshot = HttpBodyLogSnapshot(
        text = null,
        summary = "[$reason; contentType=${contentType ?: "unknown"}; contentLength=$contentLength]"
    )

    private fun isTextual(mediaType: MediaType): Boolean {
        val type = mediaType.type.lowercase(Locale.ROOT)
        if (type == "text") {
            return true
        }

        val subtype = mediaType.subtype.lowercase(Locale.ROOT)
        return TEXTUAL_SUBTYPE_MARKERS.any { subtype.contains(it) }
    }
}
