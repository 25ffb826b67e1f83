package com.zalvafen.androidexample.presentation.page

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.presentation.page.common.PageTitleBar

/**
 * Both selected options come from the caller, and row clicks only invoke callbacks, so the shown
 * values change only when the caller passes new ones.
 */
@Composable
private fun EmailSignatureSettingsPage(
    newMailSignature: EmailSignatureOption,
    replyForwardSignature: EmailSignatureOption,
    showBackButton: Boolean,
    onBack: () -> Unit,
    onNewMailClick: () -> Unit,
    onReplyForwardClick: () -> Unit
) {
    // Signature settings page: a background with the shared title bar, then two clickable rows.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.c_edf1f7)),
        contentAlignment = Alignment.TopStart
    ) {
        // widthIn comes before fillMaxWidth, so the column fills the available width but stops at
        // 560dp. On wider screens align(TopCenter) centres it, overriding the Box's TopStart
        // default.
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .widthIn(max = 560.dp)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            PageTitleBar(
                title = LanguageManager.text("settings.signature_title"),
                onBack = onBack,
                showBackButton = showBackButton
            )
            // The rows get their own background, distinct from the page's, and sit under the title
            // bar within the same 560dp cap.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colorResource(id = R.color.c_f8f9fa)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Each row shows the currently selected option and reports clicks to the caller.
                SignatureSettingRow(
                    text = LanguageManager.text("settings.signature_new_mail"),
                    value = signatureOptionText(newMailSignature),
                    onClick = onNewMailClick
                )
                SignatureSettingRow(
                    text = LanguageManager.text("settings.signature_reply_forward"),
                    value = signatureOptionText(replyForwardSignature),
                    onClick = onReplyForwardClick
                )
            }
        }
    }
}
