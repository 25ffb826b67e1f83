/*
 * Draws the compose screen's bottom toolbar: a row of icon buttons and, below it, at most one tool
 * panel picked by selectedTool. The caller owns all state, including the selected tool name, panel
 * visibility, and keyboard and focus flags, and this code only reads it and reports taps through
 * callbacks. Each tap calls onToolSelected first, then onToolPanelVisibilityChanged, then any
 * tool-specific callbacks. Panels appear only while the keyboard is hidden, so the keyboard and a
 * panel never share the space under the row. The send-options panel also needs the sender address
 * to be on one fixed domain.
 */
package com.zalvafen.androidexample.presentation.page.mailsend

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.presentation.page.common.AssetImage
import com.zalvafen.androidexample.presentation.viewmodel.MailSendAttachment

/**
 * Each tool is identified by its asset file name, such as "input_bar_font.png". The same string
 * drives which icon shows as selected and which panel opens, so renaming an asset means changing
 * every comparison below.
 */
@Composable
fun MailSendToolbarPage(
    isKeyboardVisible: Boolean,
    isRichTextFocused: Boolean,
    selectedTool: String,
    showToolPanel: Boolean,
    attachmentUris: List<String>,
    preloadedAttachments: List<MailSendAttachment> = emptyList(),
    onToolSelected: (String) -> Unit,
    onToolPanelVisibilityChanged: (Boolean) -> Unit,
    onAttachmentSelected: () -> Unit,
    onInlineAttachmentSelected: () -> Unit,
    onRichTextToolSelected: () -> Unit,
    onInlineAlbumSelected: () -> Unit,
    onSignatureSelected: () -> Unit,
    onEmojiPanelOpened: () -> Unit,
    onEmojiSelected: (String) -> Unit,
    onParagraphStyleSelected: (MailSendParagraphStyle) -> Unit,
    fontSizeSp: Int,
    fontColorRes: Int,
    fontBold: Boolean,
    onFontSizeSelected: (Int) -> Unit,
    onFontColorSelected: (Int) -> Unit,
    onFontBoldSelected: () -> Unit,
    onAlbumSelected: () -> Unit,
    onFileSelected: () -> Unit,
    onRemoveAttachment: (String) -> Unit,
    onRemovePreloadedAttachment: (Int) -> Unit = {},
    onSendOptionsChanged: (MailSendSendOptions) -> Unit,
    onScheduleClick: () -> Unit,
    sendOptions: MailSendSendOptions,
    senderAddress: String,
    modifier: Modifier = Modifier,
) {
    // Rich-text icons stay visible while any panel is open, or while the selected tool is in
    // MAIL_SEND_RICH_TEXT_TOOL_NAMES. Without this, opening a panel could hide the icon that
    // closes it.
    val richToolsVisibleInToolPage = showToolPanel || selectedTool in MAIL_SEND_RICH_TEXT_TOOL_NAMES
    // When this is false, only the attachment and send icons render. The empty Boxes still take
    // their weight, so the send button does not shift.
    val showInlineRichTextTools = isRichTextFocused || richToolsVisibleInToolPage
    Column(
        modifier = modifier.fillMaxWidth(),
    ) {
        HorizontalDivider(
            thickness = 1.dp,
            color = colorResource(R.color.c_edeff2),
        )
        // imePadding lifts the 64dp row above the on-screen keyboard, so the icons stay reachable
        // while typing.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp)
                .imePadding()
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weights 7 and 3 split the row into 70% for the five tool slots, each getting one
            // fifth of that (14% of the row), and 30% for the send button, which is end-aligned.
            Row(
                modifier = Modifier.weight(7f),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    MailSendToolbarIcon("input_bar_attachment.png", LanguageManager.text("mail.detail.attachments"), selectedTool == "input_bar_attachment.png") {
                        onToolSelected("input_bar_attachment.png")
                        // This toggles the panel. selectedTool still holds the value from before
                        // this tap, because recomposition has not happened yet. If attachment was
                        // already selected and the panel was open, the argument is false and the
                        // panel closes. In every other case it is true and the panel opens.
                        onToolPanelVisibilityChanged(selectedTool != "input_bar_attachment.png" || !showToolPanel)
                        onAttachmentSelected()
                    }
                }
                Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    if (showInlineRichTextTools) {
                        MailSendToolbarIcon("input_bar_inline_attachment.png", LanguageManager.text("mail.compose.format.inline_title"), selectedTool == "input_bar_inline_attachment.png") {
                            onToolSelected("input_bar_inline_attachment.png")
                            onToolPanelVisibilityChanged(selectedTool != "input_bar_inline_attachment.png" || !showToolPanel)
                            onInlineAttachmentSelected()
                            // The inline tool reports both its own callback and the shared
                            // rich-text callback. The alignment and font tools below report only
                            // the rich-text one.
                            onRichTextToolSelected()
                        }
                    }
                }
                Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    if (showInlineRichTextTools) {
                        MailSendToolbarIcon("input_bar_alignment.png", LanguageManager.text("mail.compose.format.paragraph_style"), selectedTool == "input_bar_alignment.png") {
                            onToolSelected("input_bar_alignment.png")
                            onToolPanelVisibilityChanged(selectedTool != "input_bar_alignment.png" || !showToolPanel)
                            onRichTextToolSelected()
                        }
                    }
                }
                Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    if (showInlineRichTextTools) {
                        MailSendToolbarIcon("input_bar_font.png", LanguageManager.text("mail.compose.format.fontsize"), selectedTool == "input_bar_font.png") {
                            onToolSelected("input_bar_font.png")
                            onToolPanelVisibilityChanged(selectedTool != "input_bar_font.png" || !showToolPanel)
                            onRichTextToolSelected()
                        }
                    }
                }
                Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    if (showInlineRichTextTools) {
                        // The emoji tool opens its panel through onEmojiPanelOpened and never
                        // calls onRichTextToolSelected.
                        MailSendToolbarIcon("input_bar_emoji.png", LanguageManager.text("mail.compose.format.media.album"), selectedTool == "input_bar_emoji.png") {
                            onToolSelected("input_bar_emoji.png")
                            onToolPanelVisibilityChanged(selectedTool != "input_bar_emoji.png" || !showToolPanel)
                            onEmojiPanelOpened()
                        }
                    }
                }
            }
            // The send button sits outside the weighted tool row. It stays visible whatever the
            // focus state is.
            Box(Modifier.weight(3f), contentAlignment = Alignment.CenterEnd) {
                MailSendToolbarIcon("input_bar_send.png", LanguageManager.text("mail.compose.send"), selectedTool == "input_bar_send.png") {
                    onToolSelected("input_bar_send.png")
                    // The send button uses the same toggle rule as the other tools. Tapping it
                    // twice with the panel open closes the send-options panel.
                    onToolPanelVisibilityChanged(selectedTool != "input_bar_send.png" || !showToolPanel)
                    onAttachmentSelected()
                }
            }
        }
        // Each condition matches exactly one tool name, so the checks exclude one another and at
        // most one panel renders.
        if (showToolPanel && selectedTool == "input_bar_attachment.png" && !isKeyboardVisible) {
            MailSendAttachmentPage(
                attachmentUris = attachmentUris,
                preloadedAttachments = preloadedAttachments,
                onAlbumSelected = onAlbumSelected,
                onFileSelected = onFileSelected,
                onRemoveAttachment = onRemoveAttachment,
                onRemovePreloadedAttachment = onRemovePreloadedAttachment,
            )
        }
        if (showToolPanel && selectedTool == "input_bar_inline_attachment.png" && !isKeyboardVisible) {
            MailSendInlineAttachmentPage(
                onAlbumSelected = onInlineAlbumSelected,
                onSignatureSelected = onSignatureSelected,
            )
        }
        if (showToolPanel && selectedTool == "input_bar_alignment.png" && !isKeyboardVisible) {
            // The three taps map to fixed MailSendParagraphStyle values. The panel itself does not
            // know the enum.
            MailSendParagraphStylePage(
                onUnorderedListSelected = { onParagraphStyleSelected(MailSendParagraphStyle.UNORDERED_LIST) },
                onCenterSelected = { onParagraphStyleSelected(MailSendParagraphStyle.CENTER) },
                onQuoteSelected = { onParagraphStyleSelected(MailSendParagraphStyle.QUOTE) },
            )
        }
        // The current size, color resource and bold flag are passed in, so the panel can show the
        // active choice. Changes go back out through the callbacks.
        if (showToolPanel && selectedTool == "input_bar_font.png" && !isKeyboardVisible) {
            MailSendFontPage(
                fontSizeSp = fontSizeSp,
                fontColorRes = fontColorRes,
                bold = fontBold,
                onFontSizeSelected = onFontSizeSelected,
                onFontColorSelected = onFontColorSelected,
                onBoldSelected = onFontBoldSelected,
            )
        }
        if (showToolPanel && selectedTool == "input_bar_emoji.png" && !isKeyboardVisible) {
            MailSendEmojiPage(onEmojiSelected = onEmojiSelected)
        }
        // The send-options panel needs one more check than the others. For any other sender
        // domain, tapping send still toggles panel visibility, but nothing is drawn.
        if (showToolPanel && selectedTool == "input_bar_send.png" && !isKeyboardVisible && senderAddress.isMailSmartappAccount()) {
            MailSendSendOptionsPage(
                sendOptions = sendOptions,
                onSendOptionsChanged = onSendOptionsChanged,
                onScheduleClick = onScheduleClick,
            )
        }
    }
}

private fun String.isMailSmartappAccount(): Boolean {
    val normalized = trim()
    val domain = normalized.substringAfterLast('@', missingDelimiterValue = "")
    return domain.equals("mail.corp-mail.example", ignoreCase = true)
}

/**
 * The shared toolbar button is a 48dp touch target with a 32dp image. The selected state is shown
 * only by a background tint.
 */
@Composable
private fun MailSendToolbarIcon(
    imageName: String,
    contentDescription: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // clip comes before background and clickable, so both the 10% black selection tint and the
    // click ripple follow the 8dp rounded corners.
    Box(
        modifier = Modifier
            .size(48.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) Color.Black.copy(alpha = 0.10f) else Color.Transparent)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        AssetImage(imageName, contentDescription, Modifier.size(32.dp))
    }
}
