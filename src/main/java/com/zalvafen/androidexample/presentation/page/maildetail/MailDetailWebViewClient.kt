/*
 * Connects WebView events to Compose state for the mail detail screen. Resource requests go
 * through the shared loader. When the current document finishes loading, each measured height is
 * written into the given int state, and a scale change triggers a re-measure. Main-frame
 * navigations are always blocked inside the view: attachment links call the download callback, and
 * any other URL is handed to an external activity.
 */
package com.zalvafen.androidexample.presentation.page.maildetail

import android.content.Context
import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import com.zalvafen.androidexample.data.mailcore.MailAttachmentMetadata
import com.zalvafen.androidexample.presentation.adapter.MailWebViewResourceLoader

internal class MailDetailWebViewClient(
    private val contentHeightPxDelegate: MutableIntState,
    private val currentAttachments: State<List<MailAttachmentMetadata>>,
    private val currentOnAttachmentDownload: State<(MailAttachmentMetadata) -> Unit>,
    private val context: Context,
) : WebViewClient() {
    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest,
    ): WebResourceResponse? = MailWebViewResourceLoader.intercept(request)

    override fun onPageFinished(view: WebView, url: String?) {
        // Only the custom view can be measured; any other WebView is left alone.
        val contentWebView = view as? MailDetailContentWebView ?: return
        // Ignore stale callbacks from a document that has already been replaced by a newer render.
        if (!contentWebView.isCurrentDocumentUrl(url)) return
        contentWebView.scheduleContentHeightUpdates { contentHeightPxDelegate.intValue = it }
    }

    override fun onScaleChanged(view: WebView, oldScale: Float, newScale: Float) {
        super.onScaleChanged(view, oldScale, newScale)
        (view as? MailDetailContentWebView)?.refreshContentHeight()
    }

    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest,
    ): Boolean {
        // Subframe loads proceed normally.
        if (!request.isForMainFrame) return false
        // The State values are read on each call, so the latest attachment list and download
        // callback apply.
        val attachment =
            currentAttachments.value.firstOrNull { it.remoteUrl == request.url.toString() }
        if (attachment != null) {
            // Links to known attachments start a download instead of navigating away.
            currentOnAttachmentDownload.value(attachment)
            return true
        }
        // A failed launch, such as no app handling the URL, is swallowed, and the navigation stays
        // blocked either way.
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, request.url)) }
        return true
    }
}
