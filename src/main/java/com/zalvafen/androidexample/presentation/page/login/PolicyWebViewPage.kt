package com.zalvafen.androidexample.presentation.page.login

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.zalvafen.androidexample.presentation.page.common.PageTitleBar

/** Policy page: a title bar with back, and the policy URL in a WebView below it. */
@Composable
fun PolicyWebViewPage(title: String, url: String, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
        PageTitleBar(title = title, onBack = onBack)
        AndroidView(
            modifier = Modifier.fillMaxWidth().weight(1f),
            factory = { context ->
                WebView(context).apply {
                    // Links inside the policy stay in this WebView.
                    webViewClient = WebViewClient()
                    loadUrl(url)
                }
            }
        )
    }
}
