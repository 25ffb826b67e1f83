/*
 * Sizes a WebView's layout height to the document it renders. Each prepareDocument call collapses
 * the view, clears any pending measurement and issues a fresh numbered URL. After the page
 * finishes loading, scheduleContentHeightUpdates stores a callback and waits for a visual-state
 * commit. It then reads the height by script, falls back to the native content height, and retries
 * with growing delays. The stored callback works as a token: each async step compares it by
 * identity and stops once it has been replaced or cleared.
 */
package com.zalvafen.androidexample.presentation.page.maildetail

import android.content.Context
import android.webkit.WebView
import kotlin.math.ceil

internal class MailDetailContentWebView(context: Context) : WebView(context) {
    /**
     * Bumped once per document; it forms the document URL and also serves as the visual-state
     * request id.
     */
    private var documentGeneration = 0L
    private var currentDocumentUrl = ""
    private var onContentHeightUpdated: ((Int) -> Unit)? = null
    private var pendingHeightRetry: Runnable? = null

    fun prepareDocument(): String {
        clearContentHeightUpdates()
        // Shrinks the layout to 1px so the previous document's height does not carry over while
        // the new one loads.
        updateLayoutHeight(1)
        documentGeneration += 1
        currentDocumentUrl = "https://email.local/detail/$documentGeneration"
        return currentDocumentUrl
    }

    /**
     * The slash keeps sibling generations apart: for generation 3, ".../detail/3/x" matches but
     * ".../detail/30" and ".../detail/2" do not.
     */
    fun isCurrentDocumentUrl(url: String?): Boolean =
            url == currentDocumentUrl || url?.startsWith("$currentDocumentUrl/") == true

    fun scheduleContentHeightUpdates(onHeightUpdated: (Int) -> Unit) {
        onContentHeightUpdated = onHeightUpdated
        // Any retry left from an earlier chain is dropped, so only one measurement chain runs at a
        // time.
        cancelHeightRetry()
        requestVisualStateHeight(onHeightUpdated = onHeightUpdated, attempt = 0)
    }

    fun refreshContentHeight() {
        // Restarts measurement with the stored callback, and does nothing once
        // clearContentHeightUpdates has run.
        onContentHeightUpdated?.let(::scheduleContentHeightUpdates)
    }

    fun clearContentHeightUpdates() {
        cancelHeightRetry()
        onContentHeightUpdated = null
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        // Re-measure the document whenever the view gets a new, non-zero width.
        if (width > 0 && width != oldWidth) {
            refreshContentHeight()
        }
    }

    private fun requestContentHeight(onHeightUpdated: (Int) -> Unit, attempt: Int) {
        // An identity mismatch means a newer schedule or a clear happened, so this stale request
        // is abandoned.
        if (onContentHeightUpdated !== onHeightUpdated) return
        runCatching {
            evaluateJavascript(DOCUMENT_HEIGHT_SCRIPT) { rawHeight ->
                if (onContentHeightUpdated !== onHeightUpdated) return@evaluateJavascript

                // The script result comes back as a JSON string, so the quotes are trimmed; values
                // of 1 or less count as not yet laid out.
                val documentHeightCssPixels =
                        rawHeight.trim().trim('"').toFloatOrNull()?.takeIf { it > 1f }
                // Prefer the CSS document height and fall back to WebView's native content height.
                val nativeHeightCssPixels = contentHeight.toFloat().takeIf { it > 1f }
                val heightCssPixels =
                        documentHeightCssPixels
                                ?: nativeHeightCssPixels
                when (heightCssPixels) {
                    null -> scheduleHeightRetry(onHeightUpdated, attempt)
                    else -> {
                        // CSS pixels times scale, rounded up, give view pixels: 812.3 at scale 2.0
                        // gives 1625.
                        val heightPx = ceil(heightCssPixels * scale).toInt().coerceAtLeast(1)
                        updateLayoutHeight(heightPx)
                        onHeightUpdated(heightPx)
                        scrollTo(0, 0)
                    }
                }
            }
        }
                .onFailure {
                    // If the script call throws, the native content height is the only source of a
                    // height.
                    val heightCssPixels = contentHeight.toFloat().takeIf { it > 1f }
                    if (heightCssPixels == null) {
                        scheduleHeightRetry(onHeightUpdated, attempt)
                    } else {
                        val heightPx = ceil(heightCssPixels * scale).toInt().coerceAtLeast(1)
                        updateLayoutHeight(heightPx)
                        onHeightUpdated(heightPx)
                        scrollTo(0, 0)
                    }
                }
    }

    private fun requestVisualStateHeight(onHeightUpdated: (Int) -> Unit, attempt: Int) {
        if (onContentHeightUpdated !== onHeightUpdated) return
        // Measuring waits until the current DOM state has been drawn, so the height reflects
        // rendered content.
        postVisualStateCallback(
                documentGeneration,
                object : WebView.VisualStateCallback() {
                    override fun onComplete(requestId: Long) {
                        if (onContentHeightUpdated !== onHeightUpdated) return
                        requestContentHeight(onHeightUpdated, attempt)
                    }
                }
        )
    }

    private fun scheduleHeightRetry(onHeightUpdated: (Int) -> Unit, attempt: Int) {
        // Attempts 0 to 3 may schedule a retry, with delays of 50, 100, 150 and 200 ms; a failure
        // on attempt 4 ends the chain until the next refresh.
        if (attempt >= MAX_HEIGHT_RETRY_COUNT) return
        val retry =
                Runnable {
                    // The reference is cleared first, so a later cancelHeightRetry does not try to
                    // remove a runnable that has already run.
                    pendingHeightRetry = null
                    if (onContentHeightUpdated !== onHeightUpdated) return@Runnable
                    requestVisualStateHeight(onHeightUpdated, attempt + 1)
                }
        pendingHeightRetry = retry
        postDelayed(retry, HEIGHT_RETRY_DELAY_MS * (attempt + 1))
    }

    private fun cancelHeightRetry() {
        pendingHeightRetry?.let(::removeCallbacks)
        pendingHeightRetry = null
    }

    private fun updateLayoutHeight(heightPx: Int) {
        // Without layout params there is nothing to resize, and the call is ignored.
        val params = layoutParams ?: return
        // An unchanged height skips the extra layout pass.
        if (params.height != heightPx) {
            params.height = heightPx
            layoutParams = params
            requestLayout()
        }
    }

    override fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        // Never prevent ancestors from intercepting touch events.
        super.requestDisallowInterceptTouchEvent(false)
    }

    private companion object {
        const val MAX_HEIGHT_RETRY_COUNT = 4
        const val HEIGHT_RETRY_DELAY_MS = 50L

        /**
         * Adds body content bottom, scroll offset, bottom padding and bottom margin in CSS pixels;
         * without a body it returns 0, which the caller treats as no height.
         */
        const val DOCUMENT_HEIGHT_SCRIPT =
                "(function(){var b=document.body;if(!b)return 0;" +
                        "var r=document.createRange();r.selectNodeContents(b);" +
                        "var s=getComputedStyle(b);" +
                        "return r.getBoundingClientRect().bottom+window.scrollY+" +
                        "parseFloat(s.paddingBottom)+parseFloat(s.marginBottom);})()"
    }
}
