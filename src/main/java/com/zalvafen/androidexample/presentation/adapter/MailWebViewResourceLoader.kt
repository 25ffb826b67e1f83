/*
 * Serves WebView requests for download URLs through FileComponent instead of the WebView's own
 * loading. A null return leaves the request to the WebView; that happens for other URLs and for a
 * thrown error, an unsuccessful status or a missing body.
 */
package com.zalvafen.androidexample.presentation.adapter

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import com.zalvafen.androidexample.data.file.FileComponent

object MailWebViewResourceLoader {
    fun intercept(request: WebResourceRequest): WebResourceResponse? {
        val url = request.url.toString()
        if (!FileComponent.isDownloadUrl(url)) {
            return null
        }

        val response = runCatching {
            FileComponent.executeDownload(url)
        }.getOrNull() ?: return null

        // Responses that are not handed to the WebView are closed here.
        if (!response.isSuccessful) {
            response.close()
            return null
        }

        val body = response.body ?: run {
            response.close()
            return null
        }

        val mediaType = body.contentType()
        // Content-Type parameters are dropped, so text/html; charset=utf-8 gives text/html with
        // encoding UTF-8.
        val mimeType = mediaType?.toString()?.substringBefore(';') ?: "application/octet-stream"
        val encoding = mediaType?.charset()?.name()
        val status = response.code
        // WebResourceResponse rejects an empty reason phrase, so a blank message falls back to OK.
        val reason = response.message.ifBlank { "OK" }
        val headers = emptyMap<String, String>()

        return WebResourceResponse(
            mimeType,
            encoding,
            status,
            reason,
            headers,
            body.byteStream(),
        )
    }
}
